/*
 * Serializable holder for an iOS bundle ID, which starts empty but accepts null.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkLinkInfoIOSInfo {
    var iosBundleId: String? = ""
}
