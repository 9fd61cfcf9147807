package ru.talvomex.mmrs

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log

import activity.theme.ActivityThemeApplier
import activity.theme.Api31ThemeApplier

import app.activation.AppConstants
import app.activation.BuildType
import app.activation.DialogActionListener
import app.activation.ExitOnClickListener

import C.g_2

import errors.ExceptionUtils

import base.BaseActivity

import collections.CollectionUtils2

import maps.CollectionsUtil

import locale.LocaleApi

class EntryPointActivity : BaseActivity() {

    /**
     * Shared by every instance. When set, defaultEnter and firstEnter start it instead of their
     * usual screen.
     */
    companion object {
        var pendingIntent: Intent? = null
    }

    var hasServerUrl = false
    var canEnter = true

    override fun onCreate(savedInstanceState: Bundle?) {
        val applier =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Api31ThemeApplier(this) else ActivityThemeApplier(
                this
            )
        // The theme is applied before super.onCreate and setContentView, so the window is created
        // with it. API 31 and later use their own applier.
        applier.applyTheme()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_splash)
        applier.setReadyCallback {
            canEnter
        }

        // The stored "debug" number indexes BuildType values. A missing or out-of-range index
        // falls back to RELEASE.
        QRActivator.buildType =
            CollectionUtils2.getOrNull(getIntPref(0, "debug"), BuildType.values()) ?: BuildType.RELEASE

        // True only when a non-empty server URL is stored.
        hasServerUrl = getStringPrefOr(AppConstants.serverUrlKey, null, 3).isNotEmpty()

        // Any positive stored value turns stream speed on. The default 0 leaves it off.
        AppConstants.useStreamSpeed = getIntPref(0, "USE_STREAM_SPEED") > 0

        if (this.intent != null) {
            MyApp.metrica?.handlePayload(this, this.intent)
        }


        val afterSoDownload = {
            Log.w("CameraAR-epac", "EntryPointActivity onCreate() afterSoDownload")

            LocaleApi.launch(
                this@EntryPointActivity, RequestStartupPermissionsAction(
                    this@EntryPointActivity
                )
            )
        }

        // Metrica is initialised at most once per process and only once MyApp.instance exists,
        // before the permission flow starts.
        if (!MyApp.metricaStarted && MyApp.instance != null) {
            MyApp.initMetrica()
        }

        afterSoDownload()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    @Override
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents delivered to a running instance reach metrica the same way as the launch intent
        // in onCreate.
        if (intent != null) {
            val mmrs = MyApp.instance
            MyApp.metrica?.handlePayload(this, intent)
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    fun defaultEnter() {
        if (pendingIntent != null) {
            startActivity(pendingIntent)
            // Cleared after starting, so a pending intent is used only once.
            pendingIntent = null
            return
        }

        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        intent.setClassName(this, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")

        // If the camera screen cannot start, the error is logged, reported and shown in a dialog
        // instead of crashing.
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(
                "CameraAR-epac",
                "defaultEnter() startActivity exception: " + ExceptionUtils.stackTraceOf(e)
            )

            val appVersion = getAppVersionString(this)
            val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            // Nested as {os: {device: trace}}, e.g. {"Android 14 (API 34)": {"Maker Model":
            // trace}}, sent under the app version.
            val errorInfo = CollectionsUtil.singleEntryMap(
                Pair(osVersion, CollectionsUtil.singleEntryMap(Pair(deviceInfo, ExceptionUtils.stackTraceOf(e))))
            )

            postSignalEventDefault("ERROR", Pair(appVersion, errorInfo), 2)

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialog)


            builder
                .setTitle(getLocalizedString("error"))
                .setMessage(
                    "${Build.MANUFACTURER}${Build.MODEL}\n" + "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" + getAppVersionString(
                        this
                    ) + " "
                            + (if (isInstantApp(this)) "instant" else "") + "\n\n" + e.localizedMessage
                )
                .setNegativeButton(getLocalizedString("ok"), DialogActionListener(1, this))
                .setCancelable(true)

            val dlg: AlertDialog = builder.show()

            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(g_2.b(resources, R.color.colorAccent))
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(g_2.b(resources, R.color.colorAccent))
        }
    }

    fun firstEnter() {
        // Instant apps skip onboarding and go straight to the default screen.
        if (isInstantApp(this)) {
            defaultEnter()
            return
        }

        if (pendingIntent != null) {
            startActivity(pendingIntent)
            pendingIntent = null
            return
        }

        val intent = Intent()

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        intent.setClassName(
            this,
            "ru.talvomex.mmrs.onboarding.OnboardingActivity"
        )
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("CameraAR-epac", "firstEnter() startActivity exception: " + ExceptionUtils.stackTraceOf(e))

            val appVersion = getAppVersionString(this)
            val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            val errorInfo = CollectionsUtil.singleEntryMap(
                Pair(osVersion, CollectionsUtil.singleEntryMap(Pair(deviceInfo, ExceptionUtils.stackTraceOf(e))))
            )

            postSignalEventDefault("ERROR", Pair(appVersion, errorInfo), 2)

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialog)

            builder
                .setTitle(getLocalizedString("error"))
                .setMessage(
                    "${Build.MANUFACTURER}${Build.MODEL}\n" + "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" + " "
                            + getAppVersionString(this) + " "
                            + (if (isInstantApp(this)) "instant" else "") + "\n\n"
                            + e.localizedMessage
                )
                .setNegativeButton(getLocalizedString("ok"), ExitOnClickListener())
                .setCancelable(true)

            val dlg: AlertDialog = builder.show()

            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(g_2.b(resources, R.color.colorAccent))
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(g_2.b(resources, R.color.colorAccent))
        }

        // Reached only on the onboarding path, even when its start failed. The instant-app and
        // pendingIntent returns leave the flag unset.
        saveStringPrefAndCookie("firstEnter", "complete", false)
    }
}
