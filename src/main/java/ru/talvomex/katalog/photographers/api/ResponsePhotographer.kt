/*
 * Holds a serializable photographer response; it can nest another response of the same type under
 * android.
 */
package ru.talvomex.katalog.photographers.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponsePhotographer (
    var hash: String?,
) {
    /**
     * Properties declared in the body are left out of the data class's equals, hashCode and copy,
     * so those compare and copy only hash.
     */
    var type: Int? = null
    var id: Int? = 0
    var meta: ResponsePhotographerMeta? = null
    var avatar: ResponseImage? = null
    var rubrics: List<ResponseRubric>? = null
    var next: String? = null
    var rules: ResponsePhotographerRules? = null
    var android: ResponsePhotographer? = null

    companion object
}
