/*
 * Serializable record of two file ids, an angle and an optional rectangle.
 */
package ru.talvomex.mmrs.api

import api.model.NRect
import kotlinx.serialization.Serializable

@Serializable
data class AlbumMarkerSubItem(
    var mediaFileId: Int = -1,
    var maskFileId: Int = -1,
    var angle: Float = 0f,
) {

    var normolizedRect: NRect? = null

}
