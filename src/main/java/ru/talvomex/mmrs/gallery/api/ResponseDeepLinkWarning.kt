/*
 * Serializable warning record; missing keys keep empty-string defaults, and explicit nulls are
 * accepted.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class ResponseDeepLinkWarning {
    var warningCode: String? = ""
    var warningMessage: String? = ""
    var status: String? = ""
}
