/*
 * Handles a second signal set the same way: the index given at construction picks one branch,
 * which casts the observed value and usually returns when the cast fails. Branches drive camera
 * UI: the shutter fade, the oversized model alert, leaving the recording state, launching the
 * gallery or profiles screens, filling an action bundle, and the unsupported OS alert. The gallery
 * and profiles branches follow one order: instant apps get the bottom sheet, otherwise renderers
 * are told they are lost before startActivity, and a failed launch shows a toast. The release
 * branch reads touch start and last coordinates that other code stores on the activity.
 */
package app.camera

import ru.talvomex.mmrs.R
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import app.activation.AppConstants
import app.camera.ui.CameraBottomSheetDialog
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.humanReadableByteCount
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp

class CameraUiSignalObserver(
    private val activity: CameraActivity,
    private val index: Int
) : Observer<Any> {

    /**
     * Any index not matched below, including a negative one, goes to the touch release branch.
     */
    override fun onChanged(it: Any) {
        val index = this@CameraUiSignalObserver.index
        val activity = this@CameraUiSignalObserver.activity
        val logTag = "CameraAR-ac"

        val tag = logTag

        when (index) {
            0 -> {
                // The payload is the target alpha for the shutter view, reached over 300 ms.
                val shutterFadeValue = it as? Float ?: return
                activity.findViewById<android.view.View>(
                    R.id.shutterEffect
                )?.let { shutterEffectView ->
                    shutterEffectView.clearAnimation()
                    shutterEffectView.animate()
                        .alpha(shutterFadeValue)
                        .setDuration(300L)
                }
            }

            1 -> {
                // All four values must be present with these exact types. For example, a size
                // stored as Int instead of Long fails its cast, and no dialog is shown.
                val bigAlertInfo = it as? Map<*, *> ?: return
                val bigAlertSize = bigAlertInfo[AppConstants.KEY_FILE_SIZE] as? Long ?: return
                val maxModelSize = bigAlertInfo[AppConstants.KEY_MAX_FILE_SIZE] as? Long ?: return
                val modelPath = bigAlertInfo[AppConstants.KEY_FILE_PATH] as? String ?: return
                val title = getLocalizedString(
                    "obj_file_is_too_big_title"
                )
                val description = getLocalizedString(
                    "obj_file_is_too_big_descr"
                )
                var details = getLocalizedString(
                    "obj_file_is_too_big_descr2"
                )
                // Each placeholder is replaced with a formatted size, or with the text ? Mb when
                // formatting gives null.
                details = details.replace(
                    AppConstants.PLACEHOLDER_FILE_SIZE,
                    bigAlertSize.humanReadableByteCount() ?: "? Mb"
                )
                details = details.replace(
                    AppConstants.PLACEHOLDER_MAX_FILE_SIZE,
                    maxModelSize.humanReadableByteCount() ?: "? Mb"
                )
                // This is the file size minus the limit, which is positive when the file is
                // larger. For example, 30000000 - 20000000 = 10000000 is passed to formatSizeSi
                // as is.
                details = details.replace(
                    AppConstants.PLACEHOLDER_SIZE_DIFFERENCE,
                    (bigAlertSize - maxModelSize).humanReadableByteCount() ?: "? Mb"
                )
                val okLabel = getLocalizedString(
                    "obj_file_is_too_big_ok_label"
                )
                val message = "$description\n\n$details"
                // The dialog id comes from the title's hash, so it changes with the localized
                // title text.
                val hashCode = title.hashCode()

                // The dialog's action carries the model path.
                DialogManager.showDialog(
                    DialogManager(activity),
                    hashCode,
                    title,
                    message,
                    AddPendingNameAction(modelPath),
                    -1.0,
                    false,
                    okLabel
                )
            }

            2 -> {
                Log.w(
                    tag,
                    "--STOP--VIDEO--RECORDING-- 5 VIDEO_RECORDER_FINISHED "
                )
                // Reverses the recording state set by CameraSignalObserver: the button and label
                // return to the idle state, and the popup fades out.
                val recordButton = activity.findViewById<ImageView>(
                    2131361919
                )
                recordButton?.setImageResource(
                    2131230917
                )
                activity.findViewById<TextView>(
                    2131361918
                )?.text =
                    getLocalizedString(
                        "start_record"
                    )
                activity.findViewById<android.view.View>(
                    R.id.stopRecordPopup
                )?.let { stopRecordPopup ->
                    stopRecordPopup.clearAnimation()
                    // When the quadratic ease-in fade ends, ViewHideAndPreviewTask receives the
                    // popup, the observed value and the activity.
                    stopRecordPopup.animate()
                        ?.alpha(0f)
                        ?.setDuration(300L)
                        ?.setInterpolator(EaseInterpolator(Ease.QUAD_IN))
                        ?.withEndAction(
                            ViewHideAndPreviewTask(
                                stopRecordPopup,
                                it,
                                activity,
                            )
                        )
                }
            }

            3 -> {
                Log.w(tag, "SIGNAL_ON_GALLERY_TAP")
                // Instant apps get the bottom sheet instead of the gallery.
                if (activity.isInstantApp) {
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.addToBackStack("ifVf")
                    CameraBottomSheetDialog().show(transaction, null)
                } else {
                    // Renderers are notified before the launch is tried, even if the launch then
                    // fails.
                    activity.notifyRenderersLost()
                    // A non-Boolean payload means showAll is false.
                    val showAll = it as? Boolean ?: false
                    // The class is named by a string, so a missing class shows up only as the
                    // caught exception and the toast.
                    val launchIntent = Intent()
                        .setClassName(activity, "ru.talvomex.mmrs.gallery.GalleryActivity")
                        .putExtra("showAll", showAll)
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
            }

            4 -> {
                // Read before the instant-app check but used only on the launch path. A missing or
                // non-string value adds no extra.
                val profilesJson = (it as? Map<*, *>)?.get("profiles") as? String
                Log.w(tag, "SIGNAL_ON_PROFILES_TAP")
                if (activity.isInstantApp) {
                    val transaction = activity.supportFragmentManager.beginTransaction()
                    transaction.addToBackStack("ifVf")
                    CameraBottomSheetDialog().show(transaction, null)
                } else {
                    activity.notifyRenderersLost()
                    val launchIntent = Intent()
                        .setClassName(activity, "ru.talvomex.mmrs.profiles.ProfilesActivity")
                    if (profilesJson != null) {
                        launchIntent.putExtra("profiles", profilesJson)
                    }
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
            }

            5 -> {
                // The bundle is filled in place, so the sender sees the controller under the
                // controller key once onChanged returns. With no controller, the map is left
                // unchanged.
                val actionBundle = it as? MutableMap<Any?, Any?> ?: return
                activity.controller?.let { controllerRef ->
                    actionBundle[AppConstants.KEY_AR_CONTROLLER] = controllerRef
                }
            }

            6 -> {
                Log.w(tag, "SIGNAL_ON_NOT_AVAILABLE_OS_ALERT observed")
                // The alert is shown only in instant apps, and its message ends with the device's
                // Android release string.
                if (activity.isInstantApp) {
                    DialogManager.showDialog(
                        DialogManager(activity),
                        2131821027,
                        getLocalizedString(
                            "not_available_os_title"
                        ),
                        "${
                            getLocalizedString(
                                "not_available_os_message"
                            )
                        }\n${
                            getLocalizedString(
                                "not_available_os_message_ps"
                            )
                        } ${
                            Build.VERSION.RELEASE
                        }",
                        ShowToastAction,
                        -1.0,
                        true,
                        "Ok"
                    )
                }
            }

            else -> {
                val motionEvent = it as? MotionEvent ?: return
                motionEvent.getX(
                    0
                )
                // The release Y is compared with touchStartY below to tell a downward swipe from
                // an upward one.
                activity.upY = motionEvent.getY(
                    0
                ).toInt()
                Log.w(
                    tag,
                    "UP X: abs(${activity.touchLastX} - ${activity.touchStartX}) = ${
                        Math.abs(
                            activity.touchLastX - activity.touchStartX
                        )
                    }, Y: abs(${activity.touchLastY} - ${activity.touchStartY}) = ${
                        Math.abs(
                            activity.touchLastY - activity.touchStartY
                        )
                    }"
                )
                // A quick, mostly vertical swipe toggles the header and footer
                if (Math.abs(
                        activity.touchLastX - activity.touchStartX
                    ) < Math.abs(
                        activity.touchLastY - activity.touchStartY
                    )
                ) {
                    // Distance uses touchLastY, but direction uses the release Y. For example,
                    // with start Y 100, last Y 200, release Y 200, 150 ms elapsed and 20 px of X
                    // drift, the swipe is vertical (20 < 100), downward (200 > 100), and fast and
                    // long enough, so header and footer hide.
                    if (activity.upY > activity.touchStartY) {
                        if (motionEvent.eventTime - motionEvent.downTime < 300L && Math.abs(
                                activity.touchLastY - activity.touchStartY
                            ) > 50
                        ) {
                            activity.setHeaderFooterVisible(false)
                        }
                    } else if (motionEvent.eventTime - motionEvent.downTime < 300L && Math.abs(
                            activity.touchLastY - activity.touchStartY
                        ) > 50
                    ) {
                        // The same quick swipe going upward shows header and footer again.
                        activity.setHeaderFooterVisible(true)
                    }
                }
            }
        }
    }
}
