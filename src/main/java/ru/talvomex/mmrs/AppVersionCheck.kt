package ru.talvomex.mmrs

import android.app.Activity

/**
 * Forced-update check before the start flow and before the camera initializes. An outdated version
 * would get a dialog whose button (DialogActionListener action 2) opens "update_app_link" and
 * exits. No reply the app receives (locale, config, activation) names a required version, so there
 * is nothing to compare with, and cb runs at once.
 */
fun Activity.checkAppVersion(cb: () -> Unit) {
    cb()
}
