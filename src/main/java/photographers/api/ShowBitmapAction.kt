/*
 * Shows the held bitmap and fades the view in from transparent over 500 ms. It touches the view,
 * so processDownload posts it to the main thread.
 */
package photographers.api

import android.graphics.Bitmap
import android.widget.ImageView
import kotlin.jvm.internal.Ref

internal class ShowBitmapAction(private val view: ImageView?, private val bitmapHolder: Ref.ObjectRef<Bitmap>) : () -> Unit {
    override fun invoke() {
        view?.setImageBitmap(bitmapHolder.element)
        view?.alpha = 0f
        view?.animate()?.alpha(1f)?.setDuration(500L)
    }
}
