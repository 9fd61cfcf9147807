/*
 * Serializable tag with optional title and color, possibly nesting another tag under android.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input with any key missing.
 */
@Serializable
data class ResponsePhotographerTag (
    var title: String? = null,

    var color: String? = null,

    var android: ResponsePhotographerTag? = null
)
