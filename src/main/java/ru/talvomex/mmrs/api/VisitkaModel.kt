/*
 * Serializable business-card record with mutable, nullable properties whose names, including
 * display_mode, serve as the serialized keys.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
class VisitkaModel {
    var name: String? = ""
    var email: String? = ""
    var phone: String? = ""
    var site: String? = ""
    var avatar: String? = ""
    var avatarSize: Int? = 0
    var post: String? = ""
    var address: String? = ""
    var social: Array<String?>? = null
    var buttons: Array<FlaerButtonModel?>? = null
    /**
     * Unlike the contact fields above, layout, video location and size start as null.
     */
    var layout: String? = null
    var videoLocation: String? = null
    var size: String? = null
    var display_mode: Int? = 0
}
