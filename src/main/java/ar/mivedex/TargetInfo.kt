package ar.mivedex

import android.graphics.Point
import api.model.ButtonModelBase
import api.model.IndexModel
import java.io.File
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.imageSize

/**
 * The marker image of entry index of an order's arMap: its directory, its size and the buttons
 * of its media item.
 */
class TargetInfo(config: IndexModel, index: Int) {
    val dirPath: String
    val imageSize: Point
    val subTargets: List<ButtonModelBase>

    init {
        val context = MyApp.instance?.applicationContext
        dirPath = context?.getIDDirectoryURL(config.meta.id.getIntPartOfQR()) ?: ""
        val marker = config.arMap?.getOrNull(index)?.let { config.mediaTable?.getOrNull(it.markerId) }
        imageSize = marker?.let { File(dirPath, it.relativePath).imageSize() } ?: Point(0, 0)
        subTargets = marker?.buttons?.toList() ?: emptyList()
    }
}
