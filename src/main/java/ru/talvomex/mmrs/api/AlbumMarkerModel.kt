/*
 * Serializable album marker; only markerId counts toward data-class equals, hashCode and toString,
 * not name or items.
 */
package ru.talvomex.mmrs.api

import kotlinx.serialization.Serializable

@Serializable
data class AlbumMarkerModel(
    var markerId: Int = -1
) {
    var name: String? = ""
    var items: Array<AlbumMarkerSubItem>? = null
}
