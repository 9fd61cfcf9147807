package app.camera

import api.model.IndexModel
import api.model.MediaTableItem
import cn.garretix.sdk.IGarreTixController

/**
 * The label starts empty and config starts null until a caller sets them.
 */
abstract class ArItemBase(
    val index: Int,
    val arController: IGarreTixController,
    val model: IndexModel
) {
    var label: String = ""

    var config: MediaTableItem? = null

    /** Directory the marker's relative media paths are resolved under; empty or null reads from assets. */
    var absolutePrefixPath: String? = null
}
