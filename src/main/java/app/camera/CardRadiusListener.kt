/*
 * Updates a CardView's corner radius on each animator step, growing it linearly from 0 to scale ×
 * 30 and logging each step; for example, scale 2 at fraction 0.5 gives 30.
 */
package app.camera

import android.animation.ValueAnimator
import android.util.Log
import androidx.cardview.widget.CardView

class CardRadiusListener(val scale: Float, val cardView: CardView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        Log.w("animation", "cardView.radius = 30 * (animatedFraction: ${animation.animatedFraction}) * $scale")
        val r = animation.animatedFraction * 30 * scale

        cardView.radius = r
    }
}
