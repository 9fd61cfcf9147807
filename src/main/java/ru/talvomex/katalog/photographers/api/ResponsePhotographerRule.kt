/*
 * Serializable model of optional first, last and step indices, nesting another rule of the same
 * type under android.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographerRule(
    var first_index:Int? = null,
    var last_index:Int? = null,
    var step_index:Int? = null,
    var android: ResponsePhotographerRule? = null
)
