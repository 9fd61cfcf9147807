/*
 * Routes camera-screen signals to one of nine behaviours, picked by the integer given at
 * construction. The behaviours fill a query holder, fade the scanning panel, open the trial
 * scanner fragment, drive a 3D-load progress dialog, handle a detected video renderer, open app
 * settings, raycast touches against video renderers, or reset touch tracking. Every branch reads
 * or writes state on the shared CameraActivity, such as controller, stateHolder, videoHolder,
 * resetLifetime and the touch fields. A payload of the wrong runtime type hits a safe cast and
 * returns silently, so a mismatched type and signal do nothing.
 */
package app.camera

import ru.talvomex.mmrs.reportEvent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import androidx.lifecycle.Observer
import app.activation.AppConstants
import app.activation.ProgressResetTask
import app.activation.QRActivatorSession
import app.activation.ValueHolder
import app.task.CallbackRunnable
import ar.ui.ScannerFragment
import cn.garretix.sdk.IARVideo
import cn.garretix.sdk.VideoRenderer
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.saveIntVar
import kotlin.math.max

/**
 * Each instance should observe only signals whose payload matches its type; otherwise every call
 * ends at the first safe cast.
 */
class CameraActivityObserver(
    val activity: CameraActivity,
    val type: Int
): Observer<Any> {
    /**
     * Types 0 to 7 have their own branches, and any other value falls to the final branch, which
     * expects a MotionEvent.
     */
    override fun onChanged(data: Any) {
        when(type){
            0 -> {
                // The holder works as a return slot: a sender that posts a ValueHolder and reads
                // it afterwards sees previewQrText, or null when there is no controller, in place
                // of its default.
                val holder = (data as? ValueHolder)?: return
                holder.value = activity.controller?.previewQrText
            }
            1 -> {
                // The Exception is only built to put the current call stack into the log; nothing
                // is thrown.
                Log.w("CameraAR-ac", "SIGNAL_ON_NEED_SCANNING_PANEL_FADE_CHANGE defaultScanningPanel alpha: $data $activity\n${Exception().stackTraceToString()}")
                val targetAlpha = (data as? Float)?: return
                activity.findViewById<View>(R.id.default_scanning_panel)?.apply panel@{
                    // Removes any legacy view Animation on the panel so it does not run alongside
                    // the property animation started below.
                    clearAnimation()
                    animate().apply{
                        // Negative targets are clamped to 0 for the animation, but both runnables
                        // still get the raw value; for example -1f animates to 0f while they
                        // receive -1f.
                        alpha(max(0f, targetAlpha))
                        // Inside animate().apply, this is the animator, so the labelled this@panel
                        // is needed to pass the View itself.
                        withEndAction(AnimationRunnable(targetAlpha, this@panel, 0))
                        withStartAction(FadeInRunnable(this@panel, targetAlpha))
                    }
                }
            }
            2 -> {
                // The payload must be a map holding a String company id and a QRActivatorSession;
                // if either is missing, no fragment is shown and no event is reported.
                val mx = (data as? Map<*, *>)?: return
                val cId = mx[AppConstants.COMPANY_ID_KEY] as? String ?: return
                val session = mx[AppConstants.SESSION_KEY] as? QRActivatorSession ?: return

                val fm = activity.supportFragmentManager
                val transaction = fm.beginTransaction()

                // The order is enter, exit, popEnter and popExit, so popping the back stack also
                // slides.
                transaction.setCustomAnimations(
                    R.anim.slide_in,
                    R.anim.slide_out,
                    R.anim.slide_in,
                    R.anim.slide_out
                )
                val fragment = ScannerFragment()
                val args = Bundle()
                args.putString("param1", cId)
                args.putString("param2", "")
                fragment.arguments = args
                // The same "TRIAL" name is used as the fragment tag and as the back stack entry,
                // so back navigation removes the scanner.
                transaction.replace(R.id.scannerFragmentWebViewContainer, fragment, "TRIAL")
                transaction.addToBackStack("TRIAL")
                // commit only schedules the transaction, so the event below is reported before the
                // fragment is actually attached.
                transaction.commit()

                AppConstants.TRIAL_EVENT.reportEvent(mapOf(
                        "id" to session.idInt,
                        "companyId" to cId,
                        "device" to activity.getAppDeviceId()
                    ))
            }
            3 -> {
                 Log.w("CameraAR-ac", "SIGNAL_ON_CAMERA_TAP $activity")
            }
            4 -> {
                   val info = (data as? Map<*, *>)?: return
                    // Without an Int id, or if the dialog manager returns null, no runnables are
                    // posted.
                    val metaId = (info[AppConstants.ID_KEY] as? Int)?: return
                    val loadProgressDialog = DialogManager(activity).createProgressDialog(
                        metaId,
                        getLocalizedString("obj_3d_load"),
                        getLocalizedString("obj_3d_loading"),
                        -1.0,
                        null
                        )?: return

                // All three runnables go to the main looper's queue and run in posting order after
                // the current message: progress callback, then close task, then reset task.
                Handler(Looper.getMainLooper()).post(CallbackRunnable(loadProgressDialog, activity, "3DPARSING_CONTINUE", AppConstants.PROGRESS_KEY, AppConstants.ID_KEY, 1))

                val actions = listOf("3DPARSING_END", "3DPARSING_ERROR")

                Handler(Looper.getMainLooper()).post(ProgressDialogCloseTask(3, loadProgressDialog, activity, actions))

                Handler(Looper.getMainLooper()).post(ProgressResetTask(loadProgressDialog, metaId))
            }
            5 -> {
                // The previous stateHolder is cancelled and cleared before the payload is checked,
                // so even an invalid payload clears it.
                activity.stateHolder?.cancel(null)
                activity.stateHolder = null

                val info = (data as? Map<*, *>)?: return
                val vrl = (info[AppConstants.RENDERER_KEY] as? VideoRenderer)?: return
                val parsedData = vrl.data?: return
                val metaDataInfo = parsedData.meta
                val cid = metaDataInfo.companyId
                "companyId".saveIntVar(cid)
                val idi = metaDataInfo.id.getIntPartOfQR()
                "metaId".saveIntVar(idi)

                if(AppConstants.STATS_ENABLED){
                    AppConstants.STAT_EVENT.postValue(
                        mapOf(
                            "idi" to idi,
                            "time" to System.currentTimeMillis(),
                            "type" to 4,
                            "descr" to "Marker in"
                        )
                    )
                }

                val config = QrActivator.activationConfig?: return
                // firstOrNull takes the first item whose id equals idi; later items with the same
                // id are ignored.
                val item = config.items!!.toMutableList().firstOrNull{it.id == idi}?: return
                val action = item.answer!!.messId
                // bl is true only when the item's messId equals 455, and it is the only value from
                // the item passed on.
                val bl = action == 455
                // runOnUiThread runs the task at once when already on the UI thread; otherwise it
                // posts it.
                activity.runOnUiThread(DemoFragmentTask(activity, bl, cid, idi, parsedData))
            }
            6 -> {
                // Opens the system details page for this app, addressed by a package: URI built
                // from the activity's package name.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.setData(Uri.fromParts("package", activity.packageName, null))
                try{
                    activity.startActivity(intent)
                }
                catch (e: Exception){
                    // Any exception from startActivity, not only a missing activity, ends in this
                    // toast.
                    Toast.makeText(activity, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
                }
            }
            // Nothing happens unless the event, controller, videoHolder, videoRef and an IARVideo
            // referent are all present.
            7 -> {
               ((data as? MotionEvent)?.let{ event ->
                    activity.controller?.let{camera ->
                        activity.videoHolder?.let{player ->
                            player.videoRef?.let{vr ->
                                (vr.get() as? IARVideo)?.let { vrif ->
                                    var renderResult = false
                                    val renderers = camera.videoRenderers
                                    // Both coordinates are converted once, outside the loop, so
                                    // every renderer is tested at the same point.
                                    val raycastX = DebugUtils.toUIX(event.x)
                                    val raycastY = DebugUtils.toUIY(event.y)
                                    val renderersCount = renderers.size
                                    var index = 0
                                    var raycastResult = "raycast renderers:"

                                    for (rndrr in renderers) {

                                        // index counts every renderer, including skipped ones, so
                                        // logged positions match 1-based list positions.
                                        ++index
                                        val villn = rndrr.raycastVisiblity
                                        // Only renderers whose visibility is TOUCHES or ALL are
                                        // raycast; all others are skipped but still counted.
                                        if (villn == VideoRenderer.RaycastVisibility.TOUCHES || villn == VideoRenderer.RaycastVisibility.ALL) {
                                            val isTouch = rndrr.raycast(raycastX, raycastY)
                                            // A hit counts only when that renderer shows the same
                                            // IARVideo as the current player.
                                            val isTarget = isTouch && rndrr.video == vrif

                                            // The or keeps renderResult true once set, so
                                            // summaryResult is a running total; a hit on another
                                            // video and then a hit on the player's video logs No,
                                            // then Yes.
                                            renderResult = renderResult or isTarget

                                            raycastResult = "$raycastResult\n$index/$renderersCount. Raycast: ${if (isTouch) "Yes" else "No"} id: ${rndrr.arMapIndex}/${rndrr.data.meta.id}, summaryResult: ${if(renderResult) "Yes" else "No"}"

                                        }
                                    }

                                    Log.w("CameraAR-ac", "$raycastResult")

                                    if (renderResult) {
                                        Log.w("CameraAR-ac", "invalidateVideoPlayerVisibility TouchSignals.UP")
                                        activity.resetLifetime = true
                                    }
                                }
                            }
                        }
                    }

                })
            }
            else -> {
                (data as? MotionEvent)?.let{
                    // All six fields are zeroed, then only the start point is set from pointer 0;
                    // a touch at (120.7, 45.2) leaves start (120, 45), since toInt truncates, and
                    // everything else 0.
                    activity.touchStartX = 0
                    activity.touchStartY = 0
                    activity.touchLastX = 0
                    activity.touchLastY = 0
                    activity.touchDistanceX = 0
                    activity.touchDistanceY = 0

                    activity.touchStartX = it.getX(0).toInt()
                    activity.touchStartY = it.getY(0).toInt()
                }
            }
        }
    }
}
