package app.listeners

import android.animation.ValueAnimator
import android.view.View
import androidx.media3.ui.c_2
import app.activation.BuildType
import app.camera.MarkerConfigurator
import app.camera.RotationAnimatorListener
import app.camera.VideoFadeListener
import app.camera.VideoMarkerFragment
import app.camera.ui.CameraBottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.reportEventWithData
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer

class PlayerControlClickListener(private val actionId: Int, private val target: Any): View.OnClickListener {
    override fun onClick(view: View) {

            when(actionId){
                0 -> {
                    (target as c_2.i_2).`this$0$`.apply {
                        w0?.run {
                            if (H(29)) {
                                w0.r(w0.Q().b().b(3).e().a())
                                k.dismiss()
                            }
                        }
                    }
                }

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
                                        reportEventWithData("Self_animation_Turn_Right", mapOf(
                                                "info_profile" to email, "Device_ID" to getDeviceId(requireContext())))
                                    }
                                }
                            }
                }

                2 -> {
                    (target as PreviewVideoCaptureFragment)
                            .run {
                                PreviewVideoCaptureFragment.DEFAULT_CODE
                                shareVideo(4)
                                reportEventWithData("preview_video_share", mapOf("social" to "tiktok"))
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
                                bottomSheetBehavior?.D(BottomSheetBehavior.STATE_HIDDEN)
                            }
                }
            }

    }
}
