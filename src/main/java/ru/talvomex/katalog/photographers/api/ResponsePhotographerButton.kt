/*
 * Kotlinx-serializable button with an optional title, link and nested button of the same type, all
 * null by default.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographerButton(
    var title: String? = null,
    var link: String? = null,
    var android: ResponsePhotographerButton? = null
)
