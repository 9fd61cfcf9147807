package app.listeners

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.t_2
import androidx.media3.ui.c_2
import app.activation.BuildType
import app.camera.UiTaskRunnable
import app.loader.ContentLoadTask
import app.media.MediaUtil
import app.thread.CallbackThread
import ar.ui.ErrorResultHandler
import ar.ui.ObserverAdapter
import ar.ui.ScannerFragment
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.reportEventWithData
import ru.talvomex.mmrs.setLongPref

class MultiActionClickListener(private val actionId: Int, private val target: Any):View.OnClickListener {
    override fun onClick(view: View) {
            when(actionId){
                0 -> {
                    (target as c_2.a_2).`this$0$`.run {
                        w0?.run {
                            if (H(29)){
                                MediaUtil.sdkLevel
                                w0.r(w0.Q().b().b(1).g(1).a())
                                f.d[1] = resources.getString(2114715682)
                                k.dismiss()
                            }
                        }
                    }
                }

                1 -> {
                    (target as PreviewVideoCaptureFragment)
                            .run {
                                PreviewVideoCaptureFragment.DEFAULT_CODE
                                shareVideo(1)
                                reportEventWithData("preview_video_share", mapOf("social" to "whatsapp"))
                            }
                }

                2 -> {
                    (target as ProfilePushMessageViewHolder)
                            .run {
                                ProfilePushMessageViewHolder.NO_ID
                                setLongPref("profile_push_closed", System.currentTimeMillis())
                                itemView.apply {
                                    animate().apply {
                                        cancel()
                                        alpha(0F)
                                        setDuration(200)
                                        scaleX(0.9F)
                                        scaleY(0.9F)
                                        withEndAction(UiTaskRunnable(1, this@run))
                                    }

                                    if(QrActivator.buildType== BuildType.RELEASE) {
                                        reportEventWithData("close_push_profile", mapOf(
                                                "info_profile" to (profile?.email
                                                ?: ""), "Device_ID" to getDeviceId(context)))
                                    }
                                }
                            }
                }

                else -> {
                    (target as ScannerFragment).
                    run {
                        ScannerFragment.TAG_ID
                        if (param1 != null) {
                            ScannerFragment.setLoadingState(view, true)
                            val liveDataRef = Ref.ObjectRef<LiveData<Any?>>()
                            liveDataRef.element = t_2()
                            // the content is loaded on a background thread and published through the live data
                            val task = ContentLoadTask(param1!!, liveDataRef)
                            CallbackThread(task).start()
                            val liveData: LiveData<Any?> = liveDataRef.element
                            liveData.observe(viewLifecycleOwner, ObserverAdapter<Any?>(ErrorResultHandler(this, view)))
                        }
                    }
                }
            }
    }
}
