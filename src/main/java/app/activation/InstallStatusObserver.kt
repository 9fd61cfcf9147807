/*
 * Reacts to a split install completion signal by reading an Int status and an Int error code from
 * an emitted map and logging both by name. When the error code is non-zero, it also shows an alert
 * dialog on the owning activity. The dialog body joins the status name, the error code name and a
 * fixed English explanation picked by error code. Values that are not maps, and maps without an
 * Int under either key, are ignored with no log and no dialog.
 */
package app.activation

import android.util.Log
import androidx.lifecycle.Observer
import com.google.android.play.core.splitinstall.model.SplitInstallErrorCode
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.NotificationPermissionActivity
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.convertToSplitInstallErrorCodeName
import ru.talvomex.mmrs.convertToSplitInstallStatusName
import ru.talvomex.mmrs.getLocalizedString

/**
 * The activity is held only so that the alert can be built against it.
 */
class InstallStatusObserver(private val owner: NotificationPermissionActivity) :
    Observer<Any> {
    override fun onChanged(value: Any) {
        val map = value as? Map<*, *> ?: return
        val status = map[AppConstants.STATUS_KEY] as? Int ?: return
        // Both keys must hold Int; a missing or non-Int error code returns before logging, even
        // when a valid status is present.
        val errorCode = map[AppConstants.ERROR_CODE_KEY] as? Int ?: return
        Log.w(
            "CameraAR-ma",
            "SIGNAL_MODULE_INSTALATION_COMPLETED STATUS: ${status.convertToSplitInstallStatusName()}, ERROR_KODE: ${errorCode.convertToSplitInstallErrorCodeName()}"
        )
        // Zero is SplitInstallErrorCode.NO_ERROR, so a successful install is only logged and no
        // dialog appears.
        if (errorCode != 0) {
            // The dialog title comes from the localized "error" string.
            val error = getLocalizedString("error")
            val sStatus = status.convertToSplitInstallStatusName()
            val codeDescription = errorCode.convertToSplitInstallErrorCodeName()
            // The explanation is chosen per SplitInstallErrorCode constant; any code not listed
            // here gives an empty details line instead of failing. For example, NETWORK_ERROR
            // yields "Network error: unable to obtain split details."
            val details = when (errorCode) {
                SplitInstallErrorCode.INCOMPATIBLE_WITH_EXISTING_SESSION -> {
                    "Requested session contains modules from an existing active session and also new modules."
                }

                SplitInstallErrorCode.ACTIVE_SESSIONS_LIMIT_EXCEEDED -> {
                    "Too many sessions are running for current app, existing sessions must be resolved first."
                }

                SplitInstallErrorCode.MODULE_UNAVAILABLE -> {
                    "A requested module is not available (to this user/device, for the installed apk)"
                }

                SplitInstallErrorCode.INVALID_REQUEST -> "Request is otherwise invalid."
                SplitInstallErrorCode.SESSION_NOT_FOUND -> "Requested session is not found."
                SplitInstallErrorCode.NETWORK_ERROR -> "Network error: unable to obtain split details."
                SplitInstallErrorCode.INSUFFICIENT_STORAGE -> "Install failed due to insufficient storage"
                SplitInstallErrorCode.API_NOT_AVAILABLE -> "Split Install API is not available."
                SplitInstallErrorCode.APP_NOT_OWNED -> {
                    "The app is not owned by any user on this device. An app is \"owned\" if it has been acquired from Play."
                }

                SplitInstallErrorCode.ACCESS_DENIED -> {
                    "Download not permitted under current device circumstances (e.g. in background)"
                }

                SplitInstallErrorCode.PLAY_STORE_NOT_FOUND -> {
                    "The Play Store app is either not installed or not the official version."
                }

                SplitInstallErrorCode.SPLITCOMPAT_COPY_ERROR -> {
                    "Error in copying files for SplitCompat."
                }

                SplitInstallErrorCode.SPLITCOMPAT_EMULATION_ERROR -> "Error in SplitCompat emulation."
                SplitInstallErrorCode.SPLITCOMPAT_VERIFICATION_ERROR -> "Signature verification error when invoking SplitCompat."
                // This text reaches the user as it stands, including its embedded line breaks, so
                // the details part of the dialog spans several lines.
                SplitInstallErrorCode.SERVICE_DIED -> {
                    "Service handling split install has died." +
                            "\nThis error code will be sent with session id = -1 and failed session status when the service" +
                            "\nhandling split install has died. Upon receiving this error code the app should retry the" +
                            "\nrequest."
                }

                SplitInstallErrorCode.INTERNAL_ERROR -> {
                    "Unknown error processing split install"
                }

                else -> ""
            }
            // A new DialogManager is created for every error, with the alert-circle icon and the
            // localized title. trimMargin strips the indentation up to each '|', so the body is
            // three lines that start "Status:", "errorCode:" and "details:".
            DialogManager.showDialog(
                DialogManager(owner),
                R.drawable.i_alert_circle,
                error,
                """
                        |Status: $sStatus
                        |errorCode: $codeDescription
                        |details: $details
                    """.trimMargin()
            )
        }
    }
}
