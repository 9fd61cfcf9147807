/*
 * Serializable button data where every field is nullable, defaulting to empty text or zero.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
class FlaerButtonModel {
    var name: String? = ""
    var image: String? = ""
    var link: String? = ""
    var size: Int? = 0
}
