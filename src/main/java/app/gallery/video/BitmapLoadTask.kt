/*
 * Decodes an image file on a worker thread into a Ref that it shares with BitmapDisplayTask. It
 * then posts that task to the main looper, so the view is only touched on the UI thread. If
 * decoding yields nothing, it sets videoHeight to 3 on this thread instead.
 */
package app.gallery.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.jvm.internal.Ref
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL

class BitmapLoadTask(
    private val threadName: String,
    private val imagePath: String,
    private val bitmap: Ref.ObjectRef<Bitmap?>,
    private val viewsReference: PreviewPlayer,
    private val owner: GalleryPagerAdapter,
    private val callback: ((Bitmap) -> Unit)?
) : Runnable {

    override fun run() {
        Log.w("CameraAR-gipa", "loading bitmap thread(\"$threadName\") enter")
        try {
            bitmap.element = URL("file://$imagePath").openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: MalformedURLException) {
            Log.e("CameraAR-gipa", "GALLERY-IMAGE-ERROR-url $e")
        } catch (e: IOException) {
            Log.e("CameraAR-gipa", "GALLERY-IMAGE-ERROR-io $e")
        }

        // Null here covers both a caught exception and image data the decoder could not read.
        if (bitmap.element != null) {
            //  update the UI thread
            val uiHandler = Handler(Looper.getMainLooper())
            uiHandler.post(
                BitmapDisplayTask(
                    viewsReference,
                    bitmap,
                    owner,
                    callback
                )
            )
        } else  {
            viewsReference.videoHeight = 3
        }
        
        Log.w("CameraAR-gipa", "loading bitmap thread(\"$threadName\") exit")
    }
}
