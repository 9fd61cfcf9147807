/*
 * Serializable class whose two nested properties default to null, so either may be missing when
 * decoding.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLink {
  var dynamicLinkInfo: RequestDeepLinkLinkInfo? = null
  var suffix: RequestDeepLinkSuffix? = null
}
