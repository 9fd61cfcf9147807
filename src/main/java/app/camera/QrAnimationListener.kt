/*
 * One update listener drives three animations, chosen by kind: 0 feeds the animated Float into a
 * VideoRenderer's rotate lerp, 1 plays a scan hint inside a ViewGroup, and any other kind sets a
 * VisitkaBehaviour fade factor. For kind 1, progress below ScanAnimator.phaseEnd sweeps a hand
 * across two ClipDrawable QR images, revealing the small one as the big one is clipped away. Later
 * progress fades out the hand and small QR and fades in the big QR and shadow. The hand's motion
 * is blended from the previous frame through ScanAnimator.offsets, so each frame depends on the
 * one before. After every kind-1 frame, the animation cancels itself once the current activity is
 * not CameraActivity.
 */
package app.camera

import android.animation.ValueAnimator
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.scan.ScanAnimator
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import video.matcher.VisitkaBehaviour
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.random.Random

class QrAnimationListener(val kind: Int, val target: Any?): ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when(kind) {
            0 -> {
                // The cast throws if target is not a VideoRenderer; a non-Float animated value
                // leaves the renderer untouched.
                val garreTixVideoRenderer = target as VideoRenderer
                val progress = animation.animatedValue as? Float
                if (progress != null) {
                    garreTixVideoRenderer.rotateLerp = progress
                    garreTixVideoRenderer.updateLayoutByFitLerp()
                }
            }

            1 -> {
                ((target as ViewGroup)).apply {
                    // A non-Float value returns from onAnimationUpdate entirely, so the activity
                    // check at the end is skipped for that frame.
                    val progress = (animation.animatedValue as? Float ?: return).toDouble()
                    // phaseEnd is in the same units as the animated value, so it is compared
                    // directly.
                    if (progress < ScanAnimator.phaseEnd) run part1@{
                        // A missing view logs and leaves only this branch; the activity check
                        // after the if/else still runs.
                        val hand = findViewById<View?>(ScanAnimator.viewIds[0]) ?: run {
                            Log.w(ScanAnimator.TAG, "part1() hand (id: ${ScanAnimator.viewIds[0]}) not found -> early exit")
                            return@part1
                        }

                        val bigQR = findViewById<ImageView?>(ScanAnimator.viewIds[1]) ?: run {
                            Log.w(ScanAnimator.TAG, "part1() bigQR (id: ${ScanAnimator.viewIds[1]}) not found -> early exit")
                            return@part1
                        }

                        val smalQR = findViewById<ImageView?>(ScanAnimator.viewIds[2]) ?: run {
                            Log.w(ScanAnimator.TAG, "part1() smalQR (id: ${ScanAnimator.viewIds[2]}) not found -> early exit")
                            return@part1
                        }

                        // With c the clamped value, c = 0 puts the target at half the group's
                        // width (integer division) and c = 1 at 0, easing by the fourth power of
                        // the sine.
                        val xTarget = (width/ 2) * (1 - sin(
                            ScanAnimator.clampProgress(progress, 0.0, ScanAnimator.easeOutStart) * Math.PI / 2
                        ).pow(4))

                        // The vertical target goes from -150 at c = 0 to 0 at c = 1 along a half
                        // cosine.
                        val yTarget = -150.0 * 0.5 * (1 + cos(
                            ScanAnimator.clampProgress(progress, 0.0, ScanAnimator.easeOutStart) * PI
                        ))

                        // Фиксируем офсеты с момента начала анимации для плавного старта
                        if (progress <= 0.01) {
                            // ScanAnimator.offsets must already hold at least four entries before
                            // the first frame, since indexes 2 and 3 are read below before the
                            // array is replaced.
                            ScanAnimator.offsets[0] = xTarget
                            ScanAnimator.offsets[1] = yTarget
                        }

                        val bf = ScanAnimator.offsetB
                        val af = ScanAnimator.amplitude

                        // Each frame moves a fraction offsetB of the way from the previous offset
                        // toward the target. For example, with offsetB 0.2, previous 100 and
                        // target 0, the new base is 80.
                        val xMove = ScanAnimator.offsets[0] * (1.0 - bf) + xTarget * bf
                        val yMove = ScanAnimator.offsets[1] * (1.0 - bf) + yTarget * bf
                        // The previous frame's jitter decays by the factor 1 - amplitude.
                        val xJitter = ScanAnimator.offsets[2] * (1.0 - af)
                        val yJitter = ScanAnimator.offsets[3] * (1.0 - af)

                        val milliseconds = (progress * 1000).toInt()
                        val mag = ScanAnimator.jitter
                        // Seeding with the progress in milliseconds makes the jitter repeat for
                        // the same progress. rx is a radius in [-jitter, jitter) and ry an angle;
                        // nextDouble throws unless jitter is positive.
                        val rx = Random(milliseconds).nextDouble(-mag, mag)
                        val ry = Random(milliseconds + 1000).nextDouble(-PI, PI)

                        val xJitterTemp = rx * cos(ry) + xJitter
                        val yJitterTemp = rx * sin(ry)  + yJitter

                        val xOffset = xMove + xJitterTemp
                        val yOffset = yMove + yJitterTemp

                        // The whole array is replaced so that the next frame blends from this
                        // frame's position and jitter.
                        ScanAnimator.offsets = doubleArrayOf(xOffset, yOffset, xJitterTemp, yJitterTemp)

                        // Both scales fall from 1.3 at c = 0 to 0.7 at c = 1.
                        val scaleYFactor = 0.7 + 0.6 * (0.5 * (1 + cos(PI * ScanAnimator.clampProgress(progress, 0.0, ScanAnimator.easeOutStart))))
                        val scaleXFactor = 0.7 + 0.6 * (0.5 * (1 + cos(PI * ScanAnimator.clampProgress(progress, 0.0, ScanAnimator.easeOutStart))))
                        hand.scaleY = scaleYFactor.toFloat()
                        hand.scaleX = scaleXFactor.toFloat()
                        hand.translationX = ScanAnimator.offsets[0].toFloat()
                        hand.translationY = ScanAnimator.offsets[1].toFloat()
                        hand.alpha = ScanAnimator.clampProgress(progress, 0.0, ScanAnimator.easeInStart).toFloat()

                        val handX = IntArray(2) { 0 }
                        val qrX = IntArray(2) { 0 }

                        // Screen positions put the hand and the big QR in one coordinate space
                        // whatever their parents are.
                        hand.getLocationOnScreen(handX)
                        bigQR.getLocationOnScreen(qrX)

                        // screen x of the point on the hand that sweeps over the QR codes
                        val handCentreInScreen = handX[0] + hand.width * 0.27395833333333336 * scaleYFactor
                        val bigQrOffset = (handCentreInScreen - qrX[0])
                        // The factor is 1 while the sweep point is left of the big QR and 0 once
                        // it passes its right edge. For example, 50 px into a 200 px QR gives
                        // 0.75.
                        val barBarFactor = 1 - min(1.0, max(0.0, bigQrOffset / bigQR.width))

                        // With bigQR 200 px and smalQR 100 px, qrsOffset is 0.5 and contentFactor
                        // is 2.
                        val qrsOffset = ((bigQR.width - smalQR.width) * 0.5) / smalQR.width
                        val contentFactor = bigQR.width.toDouble() / smalQR.width

                        // Without ClipDrawables, the frame stops here, after the hand's scale,
                        // position and alpha are already applied.
                        val bigQRDrawable = bigQR.drawable as? android.graphics.drawable.ClipDrawable ?: return@part1
                        val smalQRDrawable = smalQR.drawable as? android.graphics.drawable.ClipDrawable ?: return@part1
                        bigQR.alpha = 1f
                        smalQR.alpha = 1f

                        // Visibility is written only when it has to change; the small QR shows
                        // while any of it is revealed.
                        if (barBarFactor > 0 && smalQR.visibility != View.VISIBLE) {
                            smalQR.visibility = View.VISIBLE
                        } else if  (barBarFactor == 0.0 && smalQR.visibility == View.VISIBLE){
                            smalQR.visibility = View.INVISIBLE
                        }

                        // The big QR hides only at a factor of exactly 1, before the sweep point
                        // reaches it.
                        if (barBarFactor < 1 && bigQR.visibility != View.VISIBLE) {
                            bigQR.visibility = View.VISIBLE
                        } else if (barBarFactor == 1.0 && bigQR.visibility == View.VISIBLE) {
                            bigQR.visibility = View.INVISIBLE
                        }

                        // ClipDrawable levels run 0..10000. With the sizes above and a factor of
                        // 0.75, the small level is clamp(1.5 - 0.5) = 1.0, giving 10000, and the
                        // big level is 2500.
                        smalQRDrawable.level = (max(0.0, min(1.0, (barBarFactor * contentFactor) - qrsOffset)) * 10000).toInt()
                        bigQRDrawable.level = ((1 - barBarFactor) * 10000).toInt()
                    } else run part2@{
                        val hand = findViewById<View?>(ScanAnimator.viewIds[0]) ?: run {
                            Log.w(ScanAnimator.TAG, "part2() hand (id: ${ScanAnimator.viewIds[0]}) not found -> early exit")
                            return@part2
                        }

                        val bigQR = findViewById<ImageView?>(ScanAnimator.viewIds[1]) ?: run {
                            Log.w(ScanAnimator.TAG, "part2() bigQR (id: ${ScanAnimator.viewIds[1]}) not found -> early exit")
                            return@part2
                        }

                        val smalQR = findViewById<ImageView?>(ScanAnimator.viewIds[2]) ?: run {
                            Log.w(ScanAnimator.TAG, "part2() smalQR (id: ${ScanAnimator.viewIds[2]}) not found -> early exit")
                            return@part2
                        }

                        val shadow = findViewById<ImageView?>(ScanAnimator.viewIds[3]) ?: run {
                            Log.w(ScanAnimator.TAG, "part2() shadow (id: ${ScanAnimator.viewIds[3]}) not found -> early exit")
                            return@part2
                        }

                        // alpha is one minus clampProgress over phaseEnd..phaseGap, so it falls as
                        // that value rises.
                        val alpha = (1.0 - ScanAnimator.clampProgress(progress, ScanAnimator.phaseEnd, ScanAnimator.phaseGap))

                        hand.alpha = alpha.toFloat()
                        // Reading back hand.alpha gives the small QR the same Float.
                        smalQR.alpha = hand.alpha

                        // The big QR and the shadow share one fade-in value, taken over
                        // loopEnd..offsetA.
                        val anotherAlpha = ScanAnimator.clampProgress(progress, ScanAnimator.loopEnd, ScanAnimator.offsetA)

                        bigQR.alpha = anotherAlpha.toFloat()
                        shadow.alpha = anotherAlpha.toFloat()

                        // Once it fades in at all, the big QR is shown whole at level 10000,
                        // replacing the partial clip from the first phase.
                        if (anotherAlpha > 0) {
                            bigQR.visibility = View.VISIBLE

                            val bigQRDrawable = bigQR.drawable as? android.graphics.drawable.ClipDrawable ?: run {
                                Log.w(ScanAnimator.TAG, "part2() bigQR.drawable as? ClipDrawable is null -> early exit")
                                return@part2
                            }

                            bigQRDrawable.level = 10000
                        }
                    }

                    // This runs after both branches on every kind-1 frame that got a Float. A null
                    // current activity also gives a mismatch and cancels.
                    val currentActivityClass = MyApp.currentActivity?.get()?.javaClass?.name
                    val expectedActivityClass = CameraActivity::class.java.name

                    if (expectedActivityClass != currentActivityClass) {
                        Log.w(ScanAnimator.TAG, "currentActivity: $expectedActivityClass != $currentActivityClass")
                        animation.cancel()
                    }
                }
            }
            else -> {
                (target as VisitkaBehaviour).apply {
                    // Only a Float value updates fadeFactor; the cast of target throws for any
                    // other type.
                    val progress = animation.animatedValue as? Float
                    if (progress != null) {
                        fadeFactor = progress
                    }
                }
            }
        }
    }
}
