/*
 * Holds a photographer's metadata for kotlinx serialization; only name is in the constructor, so
 * equals, hashCode and copy ignore every other field.
 */
package ru.talvomex.katalog.photographers.api

import java.util.ArrayList

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographerMeta(
    var name: String?
) {
    var products:ArrayList<Int>? = null
    var hash: String? = ""
    var description: String? = ""
    var email: String? = ""
    var first_name: String? = ""
    var second_name: String? = ""
    var thir_name: String? = ""
    var companyId: String? = ""
    var nameFontSize: Int? = null
    var descrFontSize: Int? = null
    var columns: Int? = null
    var buttons: List<ResponsePhotographerButton>? = null
    var tags: List<ResponsePhotographerTag>? = null
    /**
     * Nests the same type, so one object can carry a second set of these fields.
     */
    var android: ResponsePhotographerMeta? = null
}
