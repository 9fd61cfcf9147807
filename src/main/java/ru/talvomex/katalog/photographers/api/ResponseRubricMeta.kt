/*
 * Mutable serializable record pairing an optional rubric and photographer meta with an index
 * defaulting to zero.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponseRubricMeta(
    var rubric: ResponseRubric? = null,
    var meta: ResponsePhotographerMeta? = null,
    var index: Int = 0
)
