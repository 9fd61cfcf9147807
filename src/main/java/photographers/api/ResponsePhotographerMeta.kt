package photographers.api

import kotlinx.serialization.Serializable

// Only name is part of equals, hashCode and toString; the rest are body properties.
@Serializable
data class ResponsePhotographerMeta(
    val name: String?,
) {
    /**
     * name has no default and must be present when decoding; these body properties are still
     * serialized, and each may be absent.
     */
    var products: ArrayList<Int>? = null
    /**
     * Absent string fields decode as empty rather than null.
     */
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
    var android: ResponsePhotographerMeta? = null
}
