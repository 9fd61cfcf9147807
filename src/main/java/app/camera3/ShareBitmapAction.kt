/*
 * Writes the renderer's content bitmap as a PNG file in the activity's root directory and shares
 * it, returning null when there is no bitmap.
 */
package app.camera3

import android.app.Activity
import android.graphics.Bitmap
import android.util.Log
import java.io.File
import ru.talvomex.mmrs.getRootDir
import ru.talvomex.mmrs.share
import ru.talvomex.mmrs.writeBitmap

class ShareBitmapAction(private val renderer: ZodiakRenderer, private val activity: Activity?):
    () -> Unit?
{
    override fun invoke(): Unit?
    {
        return renderer.contentBitmap?.let {
        val jpeg = Bitmap.CompressFormat.PNG
        if (activity != null) {
            // A failure while writing or sharing is only logged, so the result is still Unit; a
            // null activity skips both steps.
            try {
                val bitmapFile = File(activity.getRootDir(), "test.png")
                val quality = 100
                bitmapFile.writeBitmap(it, jpeg, quality)
                bitmapFile.share("ttt", "application/octet-stream", activity)
            } catch (e: Exception) {
                Log.w("share", "Bitmap.share fail with error ${e.localizedMessage}")
            }
        }
        }
    }
}
