package app.camera

import android.view.View
import androidx.cardview.widget.CardView
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

/**
 * End action of an animation, chosen by kind: 0 hides a faded-out panel (alpha under 0.5),
 * 1 leaves a card with its final corner radius of 30 × value, 2 applies value as a 3D model's
 * uniform scale.
 */
class AnimationRunnable(private val value: Float, private val target: Any, private val kind: Int = 1) : Runnable {
    override fun run() {
        when (kind) {
            0 -> if (value < 0.5f) (target as View).visibility = View.INVISIBLE
            1 -> (target as CardView).radius = 30 * value
            else -> (target as ObjRenderer).transform.scale.fill(value)
        }
    }
}
