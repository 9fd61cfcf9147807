/*
 * Serializable server response with status fields and an optional photographer list, null by
 * default.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelClientServerDataPhotographersMeta(
    val success: Boolean,
    val message: String,
    val mess_id: Int
){
    var data: List<ResponsePhotographerMeta>? = null
}
