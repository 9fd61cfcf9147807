/*
 * Serializable mutable model grouping link strings with nested Android, iOS and social meta tag
 * sections.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkLinkInfo {
    var domainUriPrefix: String? = ""
    var link: String? = ""
    /**
     * Nested sections start null, while the string fields start empty.
     */
    var androidInfo: RequestDeepLinkLinkInfoAndroidInfo? = null
    var iosInfo: RequestDeepLinkLinkInfoIOSInfo? = null
    var socialMetaTagInfo: RequestDeepLinkSocialMetaTagInfo? = null
}
