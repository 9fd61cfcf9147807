package ru.talvomex.mmrs

import android.app.Activity
import android.app.AlertDialog
import app.activation.DialogActionListener

/**
 * Forced-update check before the start flow and before the camera initializes. The server setting
 * "required_version_code" names the oldest version code the app may run as; an older installed
 * version gets a dialog whose button (DialogActionListener action 2) opens "update_app_link" and
 * exits. Without the setting, or on a version as new, cb runs at once.
 */
fun Activity.checkAppVersion(cb: () -> Unit) {
    val required = getLocalizedString("required_version_code").toIntOrNull()
    @Suppress("DEPRECATION")
    val installed = packageManager.getPackageInfo(packageName, 0).versionCode
    if (required == null || installed >= required) {
        cb()
        return
    }
    AlertDialog.Builder(this, R.style.AppCompatAlertDialog)
        .setMessage(getLocalizedString("update_app_message"))
        .setPositiveButton(getLocalizedString("update_app"), DialogActionListener(2, this))
        .setCancelable(false)
        .show()
}
