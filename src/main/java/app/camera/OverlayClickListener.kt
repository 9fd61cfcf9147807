package app.camera

import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.activation.BuildType
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.parseOrderId
import ru.talvomex.mmrs.reportEventWithData

class OverlayClickListener(
    val owner: OjivaykaFragment,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val fragment = owner
        when (action) {
            0 -> {
                fragment.closeScreen()
                if (QrActivator.buildType === BuildType.RELEASE) {
                    val profile = Pair("info_profile", fragment.email)
                    val deviceId = getDeviceId(fragment.requireContext())
                    reportEventWithData(
                        "Self_animation_close",
                        mapOf(profile, Pair("Device_ID", deviceId))
                    )
                }
            }

            1 -> {
                val state = fragment.state
                val rotation = state.pageCount
                // Each press turns left by 90 degrees. Example: 90 becomes 0, and 0 becomes -90,
                // which wraps to 270.
                var nextRotation = rotation - 90
                // Wraps a negative angle back into 0..359
                if (nextRotation < 0) {
                    nextRotation = rotation + 270
                }
                state.pageCount = nextRotation
                val renderer = OjivaykaFragment.Companion.findVideoRenderer(fragment.markerId)
                if (renderer != null) {
                    val previousRotation = renderer.rotation
                    renderer.rotation = state.pageCount.toFloat()
                    // Cancels any running rotation animation so only one animator writes
                    // rotateLerp.
                    fragment.slideAnimator?.cancel()
                    // Animates from the current rotateLerp to 90 below the renderer's rotation
                    // before this press.
                    val animator = ValueAnimator.ofFloat(renderer.rotateLerp, previousRotation - 90f)
                    fragment.slideAnimator = animator
                    animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            renderer.rotateLerp = animation.animatedValue as Float
                        }
                    })
                    animator.addListener(RotateLerpAnimatorListener(renderer, fragment))
                    animator.addListener(RotationEndAnimatorListener(fragment))
                    animator.setDuration(300L)
                    animator.start()
                    // The new angle is saved immediately, not when the animation ends. Nothing is
                    // saved when no renderer is found.
                    MarkerConfigurator.saveConfig(
                        fragment.markerId,
                        rotateLerp = state.pageCount.toFloat(),
                        pageSize = state.pageSize
                    )
                    if (QrActivator.buildType === BuildType.RELEASE) {
                        val profile = Pair("info_profile", fragment.email)
                        val deviceId = getDeviceId(fragment.requireContext())
                        reportEventWithData(
                            "Self_animation_Turn_left",
                            mapOf(profile, Pair("Device_ID", deviceId))
                        )
                    }
                }
            }

            else -> {
                // Clears error, upload result, timing and scale before retrying, whichever branch
                // follows.
                val state = fragment.state
                state.error = null
                state.uploadSucceeded = null
                state.finished = false
                state.startTime = 0L
                state.endTime = 0L
                state.scale = 0.0
                val markerId = fragment.markerId
                val renderer = OjivaykaFragment.Companion.findVideoRenderer(markerId)
                // Without a renderer the video is reloaded. Otherwise the animation restarts only
                // when the marker has an order ID and a saved config.
                if (renderer == null) {
                    fragment.lifecycleScope.launch {
                        fragment.reloadVideo()
                    }
                } else {
                    val markerData = renderer.data
                    if (markerData != null) {
                        val meta = markerData.meta
                        if (meta != null) {
                            val orderId = meta.orderId
                            if (orderId != null) {
                                val config = MarkerConfigurator.loadConfig(parseOrderId(orderId), markerId)
                                if (config != null) {
                                    fragment.lifecycleScope.launch {
                                        fragment.restartAnimation(renderer, config)
                                    }
                                    if (QrActivator.buildType === BuildType.RELEASE) {
                                        val profile = Pair("info_profile", fragment.email)
                                        val deviceId = getDeviceId(fragment.requireContext())
                                        reportEventWithData(
                                            "Self_animation_Try_again",
                                            mapOf(profile, Pair("Device_ID", deviceId))
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
