/*
 * A click listener that picks one of three behaviours by its integer action code and casts the
 * stored target to the type that behaviour needs. Code 1 asks a video preview fragment to share
 * with argument 1 and logs a share event. Code 2 records when a profile push message was closed,
 * fades and shrinks its item view, and logs the close in release builds. Any other code starts a
 * background content load for a scanner fragment and observes the result. Each code must be paired
 * with a target of the matching type, or the cast throws ClassCastException.
 */
package app.listeners

import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.activation.BuildType
import app.camera.UiTaskRunnable
import app.loader.ContentLoadTask
import app.thread.CallbackThread
import ar.ui.ErrorResultHandler
import ar.ui.ObserverAdapter
import ar.ui.ScannerFragment
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveLongVar

class MultiActionClickListener(private val actionId: Int, private val target: Any):View.OnClickListener {
    override fun onClick(view: View) {
            // The code is fixed when the listener is built, so one class can serve several buttons
            // with different targets.
            when(actionId){
                1 -> {
                    (target as PreviewVideoCaptureFragment)
                            .run {
                                PreviewVideoCaptureFragment.DEFAULT_CODE
                                // Argument 1 is sent together with an analytics event tagged
                                // "whatsapp".
                                shareVideo(1)
                                "preview_video_share".reportEvent(mapOf("social" to "whatsapp"))
                            }
                }

                2 -> {
                    (target as ProfilePushMessageViewHolder)
                            .run {
                                ProfilePushMessageViewHolder.NO_ID
                                "profile_push_closed".saveLongVar(System.currentTimeMillis())
                                // The close time is saved before the animation starts, so it is
                                // recorded even if the fade is cut short.
                                itemView.apply {
                                    animate().apply {
                                        // Cancelling first stops any fade already running on the
                                        // item view, so a repeated tap restarts from the current
                                        // alpha and scale instead of running two animations at
                                        // once.
                                        cancel()
                                        alpha(0F)
                                        setDuration(200)
                                        scaleX(0.9F)
                                        scaleY(0.9F)
                                        // Follow-up work is held back until the 200 ms fade to
                                        // transparent and 90% scale has finished, through
                                        // UiTaskRunnable with code 1 and this view holder.
                                        withEndAction(UiTaskRunnable(1, this@run))
                                    }

                                    // The event is sent only in release builds, and a missing
                                    // profile or email is sent as an empty string.
                                    if(QrActivator.buildType== BuildType.RELEASE) {
                                        "close_push_profile".reportEvent(mapOf(
                                                "info_profile" to (profile?.email
                                                ?: ""), "Device_ID" to context.getAppDeviceId()))
                                    }
                                }
                            }
                }

                else -> {
                    (target as ScannerFragment).
                    run {
                        ScannerFragment.TAG_ID
                        // When param1 is null the click does nothing: no loading state and no
                        // load.
                        if (param1 != null) {
                            // The loading state is switched on before the thread starts, so it is
                            // visible while the load runs.
                            ScannerFragment.setLoadingState(view, true)
                            val liveDataRef = Ref.ObjectRef<LiveData<Any?>>()
                            // The live data is put in the shared holder before the task is built,
                            // so the task and this method refer to the same object.
                            liveDataRef.element = MutableLiveData()
                            // the content is loaded on a background thread and published through the live data
                            val task = ContentLoadTask(param1!!, liveDataRef)
                            CallbackThread(task).start()
                            val liveData: LiveData<Any?> = liveDataRef.element
                            // Binding to viewLifecycleOwner stops delivery once the fragment's
                            // view is destroyed. Because LiveData gives a new active observer its
                            // latest value, a result posted before this call still reaches
                            // ErrorResultHandler.
                            liveData.observe(viewLifecycleOwner, ObserverAdapter(ErrorResultHandler(this, view)))
                        }
                    }
                }
            }
    }
}
