package app.listeners

import android.animation.ValueAnimator
import android.view.View
import app.activation.BuildType
import app.camera.MarkerConfigurator
import app.camera.RotationAnimatorListener
import app.camera.VideoFadeListener
import app.camera.VideoMarkerFragment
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
                    (target as VideoMarkerFragment)
                            .run {
                                VideoMarkerFragment.onPermissionGranted
                                // turn right by 90 degrees, wrapping past 360
                                state.apply {
                                    val angle = renderImageWidth + 90
                                    renderImageWidth = if (angle > 360) renderImageWidth - 270 else angle
                                }
                                findVideoRenderer(markerId)?.apply renderer@{

                                    val startVal = rotation
                                    rotation = (state.renderImageWidth).toFloat()
                                    slideAnimator?.cancel()
                                    ValueAnimator.ofFloat(rotateLerp, startVal + 90F).also { slideAnimator = it }.apply {

                                        addUpdateListener({ valueAnimator: ValueAnimator -> this@renderer.rotateLerp = valueAnimator.animatedValue as Float })
                                        addListener(VideoFadeListener(this@renderer, this@run))
                                        addListener(RotationAnimatorListener(this@run))
                                        setDuration(300)
                                        start()
                                    }

                                    MarkerConfigurator.saveConfig(this@run.markerId, rotation = state.renderImageWidth.toFloat(),
                                            scale = state.padding2)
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
                                CameraBottomSheetDialog.DEFAULT_STYLE
                                bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                            }
                }
            }

    }
}
