/*
 * Another dispatcher keyed by action code, with a hard cast of the target in each branch. Code 1
 * turns a marker's video renderer a quarter turn with a 300 ms animation, saves the new angle and
 * logs it in release builds. Code 2 shares a preview video with argument 4 and logs "tiktok". Code
 * 3 toggles fullscreen on a player controller view. Any other code hides a bottom sheet dialog.
 */
package app.listeners

import android.animation.ValueAnimator
import android.view.View
import app.activation.BuildType
import app.camera.MarkerConfigurator
import app.camera.RotateLerpAnimatorListener
import app.camera.VideoFadeListener
import app.camera.OjivaykaFragment
import app.camera.ui.CameraBottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class PlayerControlClickListener(private val actionId: Int, private val target: Any): View.OnClickListener {
    override fun onClick(view: View) {

            when(actionId){
                1 -> {
                    (target as OjivaykaFragment)
                            .run {
                                OjivaykaFragment.onPermissionGranted
                                // turn right by 90 degrees, wrapping past 360
                                state.apply {
                                    // The angle kept in pageSize grows by 90 and wraps past 360.
                                    // For example, 300 gives 390, which is over 360, so it becomes
                                    // 300 − 270 = 30. 270 gives 360, which is kept, not turned
                                    // into 0.
                                    val angle = pageSize + 90
                                    pageSize = if (angle > 360) pageSize - 270 else angle
                                }
                                // The state is already updated here. If no renderer is found for
                                // markerId, nothing is animated or saved.
                                OjivaykaFragment.findVideoRenderer(markerId)?.apply renderer@{

                                    // The old rotation is read before it is overwritten, so the
                                    // animator's end value is the previous angle plus 90.
                                    val startVal = rotation
                                    rotation = state.pageSize
                                    // Cancelling the previous animator keeps two rotations from
                                    // both writing rotateLerp. The new animator is then stored so
                                    // the next tap can cancel it.
                                    slideAnimator?.cancel()
                                    ValueAnimator.ofFloat(rotateLerp, startVal + 90F).also { slideAnimator = it }.apply {

                                        // Each frame writes the interpolated value into the
                                        // renderer's rotateLerp.
                                        addUpdateListener({ valueAnimator: ValueAnimator -> this@renderer.rotateLerp = valueAnimator.animatedValue as Float })
                                        addListener(VideoFadeListener(this@renderer, this@run))
                                        addListener(RotateLerpAnimatorListener(this@renderer, this@run))
                                        setDuration(300)
                                        start()
                                    }

                                    // The new angle and the current pageCount are saved for this
                                    // marker.
                                    MarkerConfigurator.saveConfig(this@run.markerId, rotateAngle = state.pageSize.toFloat(),
                                            stateIndex = state.pageCount)
                                    // Turn events are logged only in release builds.
                                    if (QrActivator.buildType == BuildType.RELEASE) {
                                        "Self_animation_Turn_Right".reportEvent(mapOf(
                                                "info_profile" to email, "Device_ID" to requireContext().getAppDeviceId()))
                                    }
                                }
                            }
                }

                2 -> {
                    (target as PreviewVideoCaptureFragment)
                            .run {
                                PreviewVideoCaptureFragment.DEFAULT_CODE
                                // Argument 4 goes with the event tagged "tiktok".
                                shareVideo(4)
                                "preview_video_share".reportEvent(mapOf("social" to "tiktok"))
                    }
                }


               3 -> {
                    (target as VideoPlayerControllerViewPlusMediaPLayer).run{
                        PreviewVideoCaptureFragment.DEFAULT_CODE
                        toggleFullscreen()
                    }
        }

             else -> {
                    (target as CameraBottomSheetDialog)
                            .run {
                                // Setting STATE_HIDDEN asks the bottom sheet to slide away. If
                                // there is no behavior, the safe call skips it.
                                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                            }
                }
            }

    }
}
