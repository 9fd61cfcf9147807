/*
 * Serializable social title, description and image link; each nullable, empty string by default.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkSocialMetaTagInfo (
    val socialTitle: String? = "",
    val socialDescription: String? = "",
    val socialImageLink: String? = ""
) {

}
