/*
 * Handles clicks in one of two ways, chosen by key. With key 0 it fades the loadControlCard view
 * to transparent and shrinks it to 95% over 300 ms, then hands it to VisibilityRunnable2 with
 * argument 1. Any other key logs a warning and sets the activity's resetLifetime flag.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.util.Log
import android.view.View
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

class CameraClickListener(
    val activity: CameraActivity,
    val key: Int
): View.OnClickListener {
    override fun onClick(v: View) {
        when (key) {
            0 -> {
                val uiBackLoadControlCard = activity.findViewById<View>(R.id.loadControlCard)

                // If the current layout has no loadControlCard, nothing is animated.
                uiBackLoadControlCard?.let { card ->
                    card.animate()
                        .alpha(0f)
                        .scaleX(0.95f)
                        .scaleY(0.95f)
                        .setDuration(300)
                        .withEndAction(VisibilityRunnable2(card, 1))
                }
            } // end 0 uiBackLoadControlCard
            else -> {
                Log.w("CameraAR-ac", "invalidateVideoPlayerVisibility vpPlayBt.setOnClickListener")
                activity.resetLifetime = true
            }
        }
    }
}
