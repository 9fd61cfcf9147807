package app.camera

import android.content.Context
import api.model.IndexModel
import api.model.ProductType
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getIDDirectoryURL
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.parseDateMillis
import java.io.File
import java.util.Date

/**
 * The order is a self-animation product: its buyer may replace the marker video with a clip of
 * their own (OjivaykaFragment).
 */
fun IndexModel.hasYValue(): Boolean = meta.category == ProductType.OJIVAYKA.code

/**
 * The buyer's own clip is already stored for one of the order's markers (video_<markerId>.mp4 in
 * the order directory, written when a video is picked).
 */
fun IndexModel.hasVideoMarker(): Boolean {
    val context: Context = MyApp.currentActivity?.get() ?: MyApp.instance?.applicationContext ?: return false
    val dir = context.getIDDirectoryURL(meta.id.getIntPartOfQR())
    return File(dir).listFiles()?.any { it.name.startsWith("video_") && it.name.endsWith(".mp4") } ?: false
}

/**
 * The clip may still be changed: a self-animation order whose expiry lies ahead and that has uses
 * left. Once a clip is stored the window stays open only until that expiry as well.
 */
fun isTimeWindowOpen(model: IndexModel, hasY: Boolean, hasVideo: Boolean): Boolean {
    if (!hasY) return false
    val expiresAt = parseDateMillis(model.meta.expiresAt, IndexModel.dateFormat) ?: return false
    return expiresAt > Date().time && (hasVideo || (model.meta.remaining ?: 0) > 0)
}
