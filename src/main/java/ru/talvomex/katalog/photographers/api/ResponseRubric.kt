/*
 * Holds one rubric decoded from JSON by kotlinx.serialization; only title is required, and every
 * body property stays null when its key is absent.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable data class ResponseRubric (val title: String) {
    var descr: String? = null
    var product: Int? = null
    var photos: ArrayList<ResponseImage>? = null
    var is_openable: Boolean? = null
    var button_link: String? = null
    var button_title: String? = null
    /**
     * Holds another rubric of this same type, so decoding recurses into it.
     */
    var android: ResponseRubric? = null

    var colspan: Int? = null
    var rowspan: Int? = null
    var titleFontSize: Int? = null
    var descrFontSize: Int? = null
}
