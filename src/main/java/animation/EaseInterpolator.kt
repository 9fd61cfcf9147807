/*
 * Turns animation progress into eased progress by evaluating, in double precision, the curve
 * chosen by an Ease constant. The IN forms speed up, the OUT forms slow down, and the IN_OUT forms
 * join the two halves at t = 0.5. For example, QUAD_IN_OUT maps 0.25 to 0.125 and 0.75 to 0.875.
 * BACK and ELASTIC leave 0..1 along the way, while every shown curve starts at 0 and ends at 1.
 */
package animation

import android.animation.TimeInterpolator
import ru.talvomex.mmrs.animations.Ease
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Interpolator following the easing curve [type] (Penner's equations over 0..1).
 */
class EaseInterpolator(private val type: Ease) : TimeInterpolator {
    override fun getInterpolation(input: Float): Float {
        // Input is not clamped, so values outside 0..1 just extend the formulas.
        val t = input.toDouble()
        val r = when (type) {
            Ease.LINEAR -> t
            Ease.SIN_IN -> 1 - cos(t * PI / 2)
            Ease.SIN_OUT -> sin(t * PI / 2)
            Ease.SIN_IN_OUT -> -(cos(PI * t) - 1) / 2
            Ease.QUAD_IN -> t * t
            Ease.QUAD_OUT -> 1 - (1 - t) * (1 - t)
            Ease.QUAD_IN_OUT -> if (t < 0.5) 2 * t * t else 1 - (-2 * t + 2).pow(2) / 2
            Ease.CUBIC_IN -> t * t * t
            Ease.CUBIC_OUT -> 1 - (1 - t).pow(3)
            Ease.CUBIC_IN_OUT -> if (t < 0.5) 4 * t * t * t else 1 - (-2 * t + 2).pow(3) / 2
            Ease.QUART_IN -> t.pow(4)
            Ease.QUART_OUT -> 1 - (1 - t).pow(4)
            Ease.QUART_IN_OUT -> if (t < 0.5) 8 * t.pow(4) else 1 - (-2 * t + 2).pow(4) / 2
            Ease.QUINT_IN -> t.pow(5)
            Ease.QUINT_OUT -> 1 - (1 - t).pow(5)
            Ease.QUINT_IN_OUT -> if (t < 0.5) 16 * t.pow(5) else 1 - (-2 * t + 2).pow(5) / 2
            // Without the endpoint checks the exponential curves would give about 0.001 instead of
            // 0 and 0.999 instead of 1.
            Ease.EXP_IN -> if (t == 0.0) 0.0 else 2.0.pow(10 * t - 10)
            Ease.EXP_OUT -> if (t == 1.0) 1.0 else 1 - 2.0.pow(-10 * t)
            Ease.EXP_IN_OUT -> when {
                t == 0.0 || t == 1.0 -> t
                t < 0.5 -> 2.0.pow(20 * t - 10) / 2
                else -> (2 - 2.0.pow(-20 * t + 10)) / 2
            }
            Ease.CIRC_IN -> 1 - sqrt(1 - t * t)
            Ease.CIRC_OUT -> sqrt(1 - (t - 1) * (t - 1))
            Ease.CIRC_IN_OUT -> if (t < 0.5) (1 - sqrt(1 - (2 * t).pow(2))) / 2 else (sqrt(1 - (-2 * t + 2).pow(2)) + 1) / 2
            // This overshoots below zero early: at t = 0.5 it gives about 0.338 - 0.425 = -0.088
            // before rising to 1.
            Ease.BACK_IN -> 2.70158 * t * t * t - 1.70158 * t * t
            Ease.BACK_OUT -> 1 + 2.70158 * (t - 1).pow(3) + 1.70158 * (t - 1).pow(2)
            Ease.BACK_IN_OUT -> {
                // The overshoot constant is scaled by 1.525 for the in-out form.
                val c = 1.70158 * 1.525
                if (t < 0.5) ((2 * t).pow(2) * ((c + 1) * 2 * t - c)) / 2
                else ((2 * t - 2).pow(2) * ((c + 1) * (t * 2 - 2) + c) + 2) / 2
            }
            // Both ends return t exactly, since the sine term would otherwise leave a small offset
            // at 0 and 1.
            Ease.ELASTIC_IN -> if (t == 0.0 || t == 1.0) t else -(2.0.pow(10 * t - 10)) * sin((t * 10 - 10.75) * (2 * PI / 3))
            Ease.ELASTIC_OUT -> if (t == 0.0 || t == 1.0) t else 2.0.pow(-10 * t) * sin((t * 10 - 0.75) * (2 * PI / 3)) + 1
            Ease.ELASTIC_IN_OUT -> when {
                t == 0.0 || t == 1.0 -> t
                t < 0.5 -> -(2.0.pow(20 * t - 10) * sin((20 * t - 11.125) * (2 * PI / 4.5))) / 2
                else -> (2.0.pow(-20 * t + 10) * sin((20 * t - 11.125) * (2 * PI / 4.5))) / 2 + 1
            }
            Ease.BOUNCE_IN -> 1 - bounceOut(1 - t)
            Ease.BOUNCE_OUT -> bounceOut(t)
            Ease.BOUNCE_IN_OUT -> if (t < 0.5) (1 - bounceOut(1 - 2 * t)) / 2 else (1 + bounceOut(2 * t - 1)) / 2
        }
        return r.toFloat()
    }

    /**
     * Four parabolic arcs that end at 1/2.75, 2/2.75, 2.5/2.75 and 1. At t = 1 the last arc gives
     * 7.5625 × (1 - 2.625/2.75)² + 0.984375 = 0.015625 + 0.984375 = 1.
     */
    private fun bounceOut(t: Double): Double {
        val n = 7.5625
        val d = 2.75
        return when {
            t < 1 / d -> n * t * t
            t < 2 / d -> (t - 1.5 / d).let { n * it * it + 0.75 }
            t < 2.5 / d -> (t - 2.25 / d).let { n * it * it + 0.9375 }
            else -> (t - 2.625 / d).let { n * it * it + 0.984375 }
        }
    }
}
