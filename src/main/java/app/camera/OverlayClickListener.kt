/*
 * Handles overlay buttons of the fragment by action code. Action 0 closes the screen, action 1
 * rotates the video 90 degrees to the left, and any other value clears the result state and
 * retries. The rotation is kept as an angle in state.pageSize and copied to the renderer's
 * rotation. It is then animated through rotateLerp over 300 ms and saved with the current page
 * count. The retry reloads through the marker's saved config when a renderer and order id exist;
 * without a renderer it relaunches the fragment state coroutine.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import android.animation.ValueAnimator
import android.view.View
import androidx.lifecycle.lifecycleScope
import app.activation.BuildType
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getIntPartOfQR

class OverlayClickListener(
    val owner: OjivaykaFragment,
    val action: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val fragment = owner
        when (action) {
            0 -> {
                fragment.closeScreen()
                // The close event is reported in release builds whether or not closing did
                // anything.
                if (QrActivator.buildType === BuildType.RELEASE) {
                    val profile = Pair("info_profile", fragment.email)
                    val deviceId = (fragment.requireContext()).getAppDeviceId()
                    "Self_animation_close".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
                }
            }

            1 -> {
                val state = fragment.state
                val rotation = state.pageSize
                var nextRotation = rotation - 90
                // Wraps a negative angle back into 0..359
                if (nextRotation < 0) {
                    // From 0, rotation - 90 gives -90, so 0 + 270 = 270 is stored; from 90 the
                    // result is 0 and no wrap is needed.
                    nextRotation = rotation + 270
                }
                state.pageSize = nextRotation
                val renderer = OjivaykaFragment.Companion.findVideoRenderer(fragment.markerId)
                if (renderer != null) {
                    // The old angle is read before it is overwritten, so rotateLerp is animated
                    // toward the old angle minus 90 (from 0 toward -90) instead of toward the
                    // wrapped 270.
                    val previousRotation = renderer.rotation
                    renderer.rotation = state.pageSize
                    // Any slide still running is cancelled so two animators never write rotateLerp
                    // at the same time.
                    fragment.slideAnimator?.cancel()
                    val animator = ValueAnimator.ofFloat(renderer.rotateLerp, previousRotation - 90f)
                    fragment.slideAnimator = animator
                    animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            renderer.rotateLerp = animation.animatedValue as Float
                        }
                    })
                    animator.addListener(RotateLerpAnimatorListener(renderer, fragment))
                    animator.addListener(VideoFadeListener(renderer, fragment))
                    animator.setDuration(300L)
                    animator.start()
                    // The saved angle is the wrapped value in state.pageSize, not the animation
                    // target.
                    MarkerConfigurator.saveConfig(
                        fragment.markerId,
                        rotateAngle = state.pageSize.toFloat(),
                        stateIndex = state.pageCount
                    )
                    // Turn left is reported only when a renderer exists; without one the new angle
                    // stays in state but is neither applied nor saved.
                    if (QrActivator.buildType === BuildType.RELEASE) {
                        val profile = Pair("info_profile", fragment.email)
                        val deviceId = (fragment.requireContext()).getAppDeviceId()
                        "Self_animation_Turn_left".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
                    }
                }
            }

            else -> {
                // The error, upload result, finished flag, times and scale are cleared before
                // either retry path runs.
                val state = fragment.state
                state.error = null
                state.uploadSucceeded = null
                state.finished = false
                state.startTime = 0L
                state.endTime = 0L
                state.scale = 0.0
                val markerId = fragment.markerId
                val renderer = OjivaykaFragment.Companion.findVideoRenderer(markerId)
                // With a renderer, missing marker data, meta, order id or saved config ends the
                // click with nothing launched and no event.
                if (renderer == null) {
                    fragment.lifecycleScope.launch {
                        FragmentStateCoroutine(fragment).invokeSuspend()
                    }
                } else {
                    val markerData = renderer.data
                    if (markerData != null) {
                        val meta = markerData.meta
                        if (meta != null) {
                            val orderId = meta.id
                            if (orderId != null) {
                                // The config is looked up by the integer part of the order id
                                // together with the marker id.
                                val config = MarkerConfigurator.loadConfig(orderId.getIntPartOfQR(), markerId)
                                if (config != null) {
                                    fragment.lifecycleScope.launch {
                                        RendererLoadCoroutine(fragment, renderer, config).invokeSuspend()
                                    }
                                    if (QrActivator.buildType === BuildType.RELEASE) {
                                        val profile = Pair("info_profile", fragment.email)
                                        val deviceId = (fragment.requireContext()).getAppDeviceId()
                                        "Self_animation_Try_again".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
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
