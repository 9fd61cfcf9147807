/*
 * Serializable button description whose nullable fields default to empty strings and zero.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
class ButtonModelBase() {

    var name: String? = ""
    var image: String? = ""
    var link: String? = ""
    var location: String? = ""
    var size: Int? = 0

}
