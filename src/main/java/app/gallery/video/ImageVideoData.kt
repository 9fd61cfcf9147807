/*
 * Holds one gallery entry; player is declared in the body, so equals, hashCode and copy ignore it.
 */
package app.gallery.video

import api.model.IndexModel

data class ImageVideoData(
    val imagePath: String,
    val videoPath: String,
    val id: Int,
    var isMuted: Boolean,
    val fullModel: IndexModel,
) {
    var player: PreviewPlayer? = null
}
