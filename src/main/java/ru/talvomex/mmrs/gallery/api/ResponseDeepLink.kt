/*
 * Serializable result holding short and preview links, an optional error and an optional warnings
 * array.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class ResponseDeepLink {
    var shortLink: String? = ""
    var previewLink: String? = ""
    var error: ResponseDeepLinkError? = null
    var warning: Array<ResponseDeepLinkWarning>? = null
}
