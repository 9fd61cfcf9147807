/*
 * Serializable holder for an Android package name, which starts empty rather than null.
 */
package ru.talvomex.mmrs.gallery.api

import kotlinx.serialization.Serializable

@Serializable
class RequestDeepLinkLinkInfoAndroidInfo {
    var androidPackageName: String? = ""
}
