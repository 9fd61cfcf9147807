package ru.talvomex.mmrs

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.activation.EmptyAction
import app.activation.InstallStatusObserver
import app.activation.NotificationPermissionRequest
import app.activation.StateObserver
import base.BaseActivity

open class NotificationPermissionActivity: BaseActivity() {

    companion object {

        val DEFAULT_FLAGS : Int = 0

        /**
         * Below API 24, areNotificationsEnabled is unavailable. Below API 33, POST_NOTIFICATIONS
         * is not a runtime permission, so there is nothing to request.
         */
        fun requestNotificationPermission(activity: NotificationPermissionActivity) {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) return
            val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val ok = nm.areNotificationsEnabled()
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU)
                return

            val ok2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) ==
                    PackageManager.PERMISSION_GRANTED

            // Nothing is requested if notifications are already enabled or the permission is
            // already granted.
            if (ok || ok2) return

            when {
                // The dialog id is the activity's hashCode. The positive and negative actions
                // decide whether the request follows.
                ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS) -> {
                    // In an educational UI, explain to the user why your app requires this
                    // permission for a specific feature to behave as expected, and what
                    // features are disabled if it's declined. In this UI, include a
                    // "cancel" or "no thanks" button that lets the user continue
                    // using your app without granting the permission.
                    DialogManager(activity).showDialogWithListener(
                        activity.hashCode(), "",
                        getLocalizedString("post_notification_rationale").replace(
                        "{app}", getLocalizedString("app_name")), "OK",
                        NotificationPermissionRequest(activity), getLocalizedString("no_thanks"), EmptyAction)
                }
                else -> {
                    // You can directly ask for the permission.
                    // The registered ActivityResultCallback gets the result of this request.
                    activity.permissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * This is registered as a property initializer so it exists before the activity starts, which
     * registerForActivityResult requires. The grant result itself is ignored.
     */
    internal val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission())
    {
    }

    /**
     * The captured module installer goes to pendingExtra; a failed module install shows an alert.
     */
    fun registerResultCallbacks() {
        val parent = this
        SIGNAL_MODULE_INSTALLER_AND_LISTENER_CAPTURED.weakObserve(parent, StateObserver(parent))
        SIGNAL_MODULE_INSTALATION_COMPLETED.weakObserve(parent, InstallStatusObserver(parent))
    }

    var pendingExtra: Any? = null
}
