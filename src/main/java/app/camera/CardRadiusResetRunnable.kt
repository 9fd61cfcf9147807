/*
 * When run, sets the given CardView's corner radius to 0.
 */
package app.camera

import androidx.cardview.widget.CardView

class CardRadiusResetRunnable(val scale: Float, val cardView: CardView) : Runnable {
    override fun run() {
        cardView.radius = scale * 0f
    }
}
