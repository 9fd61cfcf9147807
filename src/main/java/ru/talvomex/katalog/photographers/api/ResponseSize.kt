/*
 * Serializable width and height pair; both fields have no default, so decoding requires them.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponseSize(
    val width: Int,
    val height: Int
)
