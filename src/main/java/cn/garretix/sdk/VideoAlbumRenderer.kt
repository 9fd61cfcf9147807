package cn.garretix.sdk

import api.model.IndexModel

/**
 * One video of a marker album: a masked video placed in its own rectangle of the marker (layout
 * slots x, y, w, h, angle), its mask uploaded into maskId() by the album loader.
 */
class VideoAlbumRenderer(model: IndexModel, index: Int) : VideoMaskedRenderer(model, index)
