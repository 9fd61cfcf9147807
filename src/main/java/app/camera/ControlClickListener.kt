/*
 * Handles three control buttons of the fragment, chosen by the action code. Action 0 steps back,
 * action 1 toggles the video between compressed and full fit, and any other value launches the
 * finish-and-load coroutine. Each branch reports an analytics event with the profile email and
 * device id only in release builds. The toggle flips state.compressed, refreshes the toggle
 * button, animates the renderer's fitLerp over 300 ms toward 1 or 0, and saves the new fit factor
 * with the current page count.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import app.activation.BuildType
import android.animation.ValueAnimator

class ControlClickListener(val owner: OjivaykaFragment,
    val action: Int) : View.OnClickListener {
    override fun onClick(view: View?) {
        val fragment = owner
        when (action) {
            0 -> {
                val pageSize = fragment.state.pageCount
                // A page count of 5 jumps back to step 1; any other count goes to pageCount - 1,
                // so a count of 3 shows step 2.
                if (pageSize == 5) {
                    fragment.showStep(1, false)
                } else {
                    fragment.showStep(pageSize - 1, false)
                }
                if (QrActivator.buildType === BuildType.RELEASE) {
                    val profile = Pair("info_profile", fragment.email)
                    val deviceId = (fragment.requireContext()).getAppDeviceId()
                    "Self_animation_back".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
                }
            }

            1 -> {
                val state = fragment.state
                val email = fragment.email
                // The event is chosen from the state before it is flipped below, so an already
                // compressed video reports the full-screen event.
                if (state.compressed) {
                    if (QrActivator.buildType === BuildType.RELEASE) {
                        val profile = Pair("info_profile", email)
                        val deviceId = (fragment.requireContext()).getAppDeviceId()
                        "Self_animation_Full_screen".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
                    }
                } else {
                    if (QrActivator.buildType === BuildType.RELEASE) {
                        val profile = Pair("info_profile", email)
                        val deviceId = (fragment.requireContext()).getAppDeviceId()
                        "Self_animation_Zoom_out_video".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
                    }
                }
                state.compressed = !state.compressed
                fragment.refreshToggleButton()
                val renderer = OjivaykaFragment.Companion.findVideoRenderer(fragment.markerId)
                if (renderer != null) {
                    // The running fade is cancelled so only one animator writes fitLerp; the new
                    // one starts from the renderer's current fitLerp, so a second toggle
                    // mid-animation reverses from where it is.
                    fragment.fadeAnimator?.cancel()
                    val target: Float = if (state.compressed) {
                        1f
                    } else {
                        0f
                    }
                    val animator = ValueAnimator.ofFloat(renderer.fitLerp, target)
                    fragment.fadeAnimator = animator
                    animator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                        override fun onAnimationUpdate(animation: ValueAnimator) {
                            renderer.fitLerp = animation.animatedValue as Float
                        }
                    })
                    animator.addListener(FitLerpAnimatorListener(renderer, fragment))
                    animator.setDuration(300L)
                    animator.start()
                    // This equals the animation target, so the saved fit factor is the end value
                    // rather than the value at this moment.
                    val fitLerp = if (state.compressed) {
                        1f
                    } else {
                        0f
                    }
                    // The config is saved only when a renderer was found; without one the flipped
                    // state and the toggle button change, but nothing is saved.
                    MarkerConfigurator.saveConfig(
                        fragment.markerId,
                        fitFactor = fitLerp,
                        stateIndex = state.pageCount
                    )
                }
            }

            else -> {
                // The coroutine runs in the fragment's lifecycle scope, and the event below is
                // reported at once without waiting for it.
                fragment.lifecycleScope.launch {
                    FinishAndLoadCoroutine(fragment).invokeSuspend()
                }
                if (QrActivator.buildType === BuildType.RELEASE) {
                    val profile = Pair("info_profile", fragment.email)
                    val deviceId = (fragment.requireContext()).getAppDeviceId()
                    "Self_animation_Finish_and_load".reportEvent(mapOf(profile, Pair("Device_ID", deviceId)))
                }
            }
        }
    }
}
