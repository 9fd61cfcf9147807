/*
 * Serializable holder of one mutable, nullable option string, empty by default.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkSuffix {
    var option: String? = ""
}
