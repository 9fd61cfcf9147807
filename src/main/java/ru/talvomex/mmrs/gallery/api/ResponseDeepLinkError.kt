/*
 * Serializable error record whose missing keys keep the defaults of 0 or empty string.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class ResponseDeepLinkError {
    var code: Int? = 0
    var message: String? = ""
    var status: String? = ""
}
