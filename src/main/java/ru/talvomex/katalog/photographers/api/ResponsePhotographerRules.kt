/*
 * Serializable pair of optional show and hide rules, each null when absent.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographerRules(
    var show: ResponsePhotographerRule? = null,
    var hide: ResponsePhotographerRule? = null
)
