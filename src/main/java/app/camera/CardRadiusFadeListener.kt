/*
 * Updates a CardView's corner radius on each animator step, shrinking it linearly from scale × 30
 * at the start to 0 at the end.
 */
package app.camera

import android.animation.ValueAnimator
import androidx.cardview.widget.CardView

class CardRadiusFadeListener(val scale: Float, val cardView: CardView) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val r = scale * 30 * (1f - animation.animatedFraction)
        cardView.radius = r
    }
}
