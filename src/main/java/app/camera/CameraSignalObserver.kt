/*
 * Reacts to values pushed by one observed signal. The index fixed at construction picks which of
 * twelve branches runs on every onChanged call, and any other index, including a negative one,
 * falls to the touch branch. Each branch casts the value to the type it expects, then either
 * returns early or uses a default when the cast fails, and acts on the CameraActivity it holds.
 * Branches share state only through that activity: the QR state controller, the controller, the
 * view cache, the video holder, the marker alpha job and the touch fields.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.util.Pair
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import activation.ActivationContactsData
import app.activation.AppConstants
import app.activation.BuildType
import app.activation.QRActivatorSession
import app.camera.ui.CameraBottomSheetDialog
import app.listeners.DispatchRunnable
import cn.garretix.sdk.IARVideo
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.decryptAES256
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString


import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.json
import ru.talvomex.mmrs.readDataFromIDDirectory
import ru.talvomex.mmrs.reportEvent

/**
 * The index never changes, so one instance only ever runs one branch of onChanged.
 */
class CameraSignalObserver(
    private val activity: CameraActivity,
    private val index: Int
) : Observer<Any> {

    /**
     * Branches 1 and 6 post runnables through runOnUiThread, while the other branches call view
     * methods directly.
     */
    override fun onChanged(it: Any) {
        val index = this@CameraSignalObserver.index
        val activity = this@CameraSignalObserver.activity
        val logTag = "CameraAR-ac"
        val tag = logTag
        when (index) {
            0 -> {
                Log.w(tag, "ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT qrStateController.toggleState $activity")
                // The toggle runs before the payload is checked, so it happens even when the value
                // is not a QRActivatorSession and the branch returns.
                activity.qrStateController.toggleState()
                val activationSession = it as? QRActivatorSession ?: return
                // Returns when no marker data is stored for the session's id.
                val markerGroup = activity.readDataFromIDDirectory(activationSession.idInt) ?: return
                // Lookup starts only for a group that has a Y value and no video marker; any other
                // group ends the branch after the toggle.
                if (markerGroup.hasYValue()) {
                    if (!markerGroup.hasVideoMarker()) {
                        // Takes the first config item whose id matches the session id and decrypts
                        // its contacts. If any link in that chain is null, the result is an empty
                        // string.
                        val contactsJson = QrActivator.activationConfig?.items?.firstOrNull {
                            it.id == activationSession.idInt
                        }?.answer?.contacts?.decryptAES256().orEmpty()
                        // A decoding failure, including one on the empty string from above, gives
                        // null contacts, which in turn give an empty email.
                        val contacts = try {
                            json.decodeFromString(ActivationContactsData.serializer(), contactsJson)
                        } catch (_: Exception) {
                            null
                        }
                        val email = contacts?.email.orEmpty()
                        // The event is reported only in release builds, carrying the email and the
                        // device id.
                        if (QrActivator.buildType == BuildType.RELEASE) {
                            val logProfile = email

                            "Reading_Self_animation".reportEvent(mapOf(
                                    "info_profile" to logProfile,
                                    "Device_ID" to (activity.getAppDeviceId())
                                ))
                        }

                        // The lookup runs in the activity's lifecycle scope, so it is cancelled
                        // when that lifecycle is destroyed.
                        activity.lifecycleScope.launch(
                            block = { markerLookupCoroutine(activity, markerGroup) }
                        )
                    }
                }
            }

            1 -> {
                activity.runOnUiThread(DispatchRunnable(3, activity))
            }

            2 -> {
                Log.w(
                    tag,
                    "SIGNAL_REALTIME_QR_STRING_INVALIDATE arController.previewQrText = \"\" $activity"
                )
                // Does nothing when the activity has no controller.
                activity.controller?.previewQrText = ""
            }

            3 -> {
                // Puts the record button and its label into the recording state, fades the stop
                // popup in and resets the timer text.
                val recordButton = activity.findViewById<ImageView>(
                    2131361919
                )
                recordButton?.setImageResource(
                    2131230918
                )
                activity.findViewById<TextView>(
                    2131361918
                )?.text =
                    getLocalizedString(
                        "stop_record"
                    )
                activity.findViewById<android.view.View>(
                    R.id.stopRecordPopup
                )?.let { stopRecordPopup ->
                    stopRecordPopup.visibility = android.view.View.VISIBLE
                    // Alpha is set to 0 first so the 300 ms fade always starts from fully
                    // transparent, even if the popup was already showing.
                    stopRecordPopup.alpha = 0f
                    stopRecordPopup.animate()?.alpha(1f)?.setDuration(300L)
                }
                activity.findViewById<TextView>(
                    R.id.stopRecordTimer
                )?.text = getLocalizedString(
                    "00:00"
                )
            }

            4 -> {
                val installPackage = activity.packageName
                Log.w(tag, "SIGNAL_ON_INSTALL_FULL_VERSION_TAP \"$installPackage\"")
                AppConstants.EVENT_INSTALL_FULL_VERSION_TAP.reportEvent()
                // The store page of the full version, which has this app's package name. If no
                // activity matches, startActivity throws and the toast is shown instead.
                val launchIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$installPackage"))
                try {
                    activity.startActivity(launchIntent)
                } catch (_: Exception) {
                    Toast.makeText(
                        activity,
                        getLocalizedString(
                            "ActivityNotFoundException"
                        ),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            5 -> {
                // 3DPARSING_ERROR sends a map of renderer id and message; it is read as that pair. Any
                // other payload falls back to an empty pair, so the handler still clears the cache
                // entry and shows the alert.
                val errorPayload = it as? Pair<*, *> ?: (it as? Map<*, *>)?.let { m -> Pair(m[AppConstants.KEY_RENDERER_ID], m[AppConstants.KEY_ERROR_MESSAGE]) } ?: Pair("", "")
                // With the fallback pair this key is an empty string. A null first element becomes
                // the text null and is looked up under that key.
                val errorMarkerName = errorPayload.first.toString()
                val cachedError = activity.viewCache[errorMarkerName]
                activity.findViewById<android.view.ViewGroup>(
                    R.id.uiOverlay
                )?.let { containerView ->
                    if (cachedError != null && containerView.indexOfChild(cachedError) >= 0) {
                        containerView.removeView(cachedError)
                    }
                }
                // Removing through keys drops the whole entry from viewCache.
                activity.viewCache.keys.remove(errorMarkerName)
                // The message puts the localized error text above the payload's second element,
                // which prints as null when that element is null.
                DialogManager.showDialog(
                    DialogManager(activity),
                    2131820831,
                    getLocalizedString(
                        "error"
                    ),
                    "${
                        getLocalizedString(
                            "extract_3d_error"
                        )
                    }\n${errorPayload.second}",
                    EmptyAction2,
                    0.0,
                    true,
                    "Ok"
                )
                Log.w(
                    tag,
                    "ERROR key: \"$errorMarkerName\" it: $it"
                )
            }

            6 -> {
                activity.runOnUiThread(UiTaskRunnable(0, activity))
                // The job is cancelled and the field is cleared, so a repeated signal finds
                // nothing to cancel.
                activity.stopRandomMarkerAlphaJob?.cancel(null)
                activity.stopRandomMarkerAlphaJob = null
            }

            7 -> {
                Log.w(tag, "SIGNAL_ON_NOT_DOWNLOADED_SO_ALERT observed")
                // The dialog's action is RestartAppAction, and its button label is localized.
                DialogManager.showDialog(
                    DialogManager(activity),
                    2131821030,
                    getLocalizedString(
                        "not_downloaded_so_title"
                    ),
                    getLocalizedString(
                        "not_downloaded_so_message"
                    ),
                    RestartAppAction,
                    -1.0,
                    true,
                    getLocalizedString(
                        "not_downloaded_so_alert_button"
                    )
                )
            }

            8 -> {
                // Outside an instant app this signal does nothing.
                if (activity.isInstantApp) {
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    // The back stack entry lets the back key pop the sheet.
                    transaction.addToBackStack("ifVf")
                    CameraBottomSheetDialog().show(transaction, null)
                }
            }

            9 -> {
                // A non-map payload or missing keys give null flash and selfie values, and restart
                // receives them as they are.
                val cameraParams = it as? Map<*, *> ?: emptyMap<Any?, Any?>()
                val flashState = cameraParams["flash"] as? Boolean
                val selfieState = cameraParams["selfie"] as? Boolean
                activity.controller?.restart(flashState, selfieState)
            }

            10 -> {
                // Returns early when there is no video holder, no live player reference or no Int
                // payload.
                val videoInfo = activity.videoHolder ?: return
                val player = videoInfo.videoRef?.get() as IARVideo? ?: return
                val progressValue = it as? Int ?: return
                // The payload is a percentage. For example, 50 gives a ratio of 0.5, so with a
                // duration of 120000 the seek goes to 60000.
                val ratio = progressValue.toFloat() / 100f
                // The disposed check and the seek both run under the player's monitor, so code
                // that disposes while holding the same lock cannot run between them.
                synchronized(player) {
                    if (player.isDisposed()) {
                        // Returning here leaves onChanged entirely, so the dragging flag below is
                        // not set for a disposed player.
                        return
                    }
                    val seekTime = (ratio * player.duration()).toInt()
                    Log.w(
                        tag,
                        "seek to currentPosition: $seekTime, time: ${CameraActivity.formatTime(seekTime)}"
                    )
                    player.seekTo(seekTime)
                }
                Log.w(
                    tag,
                    "invalidateVideoPlayerVisibility SIGNAL_ON_VIDEO_PLAYER_DRAG_CONTINUE"
                )
                // Set only after a seek was attempted on a live player.
                activity.isVideoPlayerDragging = true
            }

            else -> {
                val motionEvent = it as? MotionEvent
                // Only an event that arrives while touchMode is 0 records the point; while
                // touchMode is 1, later events leave the stored point unchanged.
                if (motionEvent != null && activity.touchMode == 0) {
                    activity.touchMode = 1
                    activity.touchLastX = motionEvent.getX(0).toInt()
                    activity.touchLastY = motionEvent.getY(0).toInt()
                }
            }
        }
    }
}
