/*
 * Splash activity that starts the app. It applies a theme (a separate applier on API 31+), loads
 * the build type and flags from stored values, and passes intent payloads to metrica. It starts
 * metrica if needed, then launches LocaleApi with a startup-permissions action. defaultEnter and
 * firstEnter move on to a pending intent if one is set, otherwise to the camera or onboarding
 * screen by class name. If the launch throws, they post an error report and show a dialog instead
 * of finishing.
 */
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

import androidx.core.content.res.ResourcesCompat

import base.BaseActivity

import locale.LocaleApi

class EntryPointActivity : BaseActivity() {

    companion object {
        /**
         * Lives in the companion, so it is shared by every instance. The enter methods start it at
         * most once and then clear it to null.
         */
        var pendingIntent: Intent? = null
    }

    var hasServerUrl = false
    /**
     * Read by the ready callback registered in onCreate. That callback returns true only while
     * this flag is false.
     */
    var canEnter = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate, so it is in place when the window and
        // content view are created.
        val applier =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Api31ThemeApplier(this) else ActivityThemeApplier(
                this
            )
        applier.applyTheme()
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main_splash)
        applier.setReadyCallback {
            !canEnter
        }

        // The stored value is used as an index into BuildType. getOrNull returns null for a
        // negative or past-the-end index, which falls back to RELEASE.
        QrActivator.buildType =
            BuildType.values().getOrNull(0.loadVar("debug")) ?: BuildType.RELEASE

        hasServerUrl = AppConstants.serverUrlKey.loadStringVar().isNotEmpty()

        // Any positive stored value turns this on; zero or a negative value turns it off.
        AppConstants.useStreamSpeed = 0.loadVar("USE_STREAM_SPEED") > 0

        if (this.intent != null) {
            MyApp.metrica?.handlePayload(this, this.intent)
        }


        // Defined as a lambda, but it is invoked directly at the end of onCreate, after metrica
        // has been initialized.
        val afterSoDownload = {
            Log.w("CameraAR-epac", "EntryPointActivity onCreate() afterSoDownload")

            LocaleApi.launch(
                this@EntryPointActivity, RequestStartupPermissionsAction(
                    this@EntryPointActivity
                )
            )
        }

        // Initializes metrica only if it has not started and the application instance already
        // exists.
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
        // Intents delivered to the already-running activity get their payload forwarded the same
        // way as in onCreate.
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

    /**
     * A pending intent takes precedence over the camera screen. finish() runs only after
     * startActivity succeeds, so on failure this activity stays open to host the error dialog.
     */
    fun defaultEnter() {
        if (pendingIntent != null) {
            startActivity(pendingIntent)
            pendingIntent = null
            finish()
            return
        }

        val intent = Intent()
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

        // The target is named by a string, so a missing class only shows up as an exception from
        // startActivity.
        intent.setClassName(this, "ru.talvomex.mmrs.cameraeasyar2.CameraActivity")

        try {
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            Log.e(
                "CameraAR-epac",
                "defaultEnter() startActivity exception: " + e.stackTraceToString()
            )

            val appVersion = getVersionAndBuildNumber()
            val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            // The report nests OS version, then device, then stack trace. For example, {"Android
            // 14 (API 34)": {"Google Pixel 7": trace}} is paired with the app version.
            val errorInfo = mapOf(
                Pair(osVersion, mapOf(Pair(deviceInfo, e.stackTraceToString())))
            )

            "ERROR".postValue(Pair(appVersion, errorInfo))

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialog)


            builder
                .setTitle(getLocalizedString("error"))
                .setMessage(
                    "${Build.MANUFACTURER}${Build.MODEL}\n" + "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n" + getVersionAndBuildNumber() + " "
                            + (if (isInstantApp) "instant" else "") + "\n\n" + e.localizedMessage
                )
                .setNegativeButton(getLocalizedString("ok"), DialogActionListener(1, this))
                .setCancelable(true)

            val dlg: AlertDialog = builder.show()

            // getButton returns the views only after show(), so the colors are set here rather
            // than on the builder.
            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
        }
    }

    /**
     * Instant apps skip onboarding and go through defaultEnter. Otherwise a pending intent wins,
     * and onboarding is launched only when there is none.
     */
    fun firstEnter() {
        if (isInstantApp) {
            defaultEnter()
            return
        }

        if (pendingIntent != null) {
            startActivity(pendingIntent)
            pendingIntent = null
            finish()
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
            finish()
        } catch (e: Exception) {
            Log.e("CameraAR-epac", "firstEnter() startActivity exception: " + e.stackTraceToString())

            val appVersion = getVersionAndBuildNumber()
            val osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            val deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL}"

            val errorInfo = mapOf(
                Pair(osVersion, mapOf(Pair(deviceInfo, e.stackTraceToString())))
            )

            "ERROR".postValue(Pair(appVersion, errorInfo))

            val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialog)

            builder
                .setTitle(getLocalizedString("error"))
                .setMessage(
                    "${Build.MANUFACTURER}${Build.MODEL}\n" + "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})" + " "
                            + getVersionAndBuildNumber() + " "
                            + (if (isInstantApp) "instant" else "") + "\n\n"
                            + e.localizedMessage
                )
                .setNegativeButton(getLocalizedString("ok"), ExitOnClickListener())
                .setCancelable(true)

            val dlg: AlertDialog = builder.show()

            dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
            dlg.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ResourcesCompat.getColor(resources, R.color.colorAccent, null))
        }

        // Reached after both a successful launch and a failed one, since the catch block does not
        // return. It is not reached on the instant-app or pending-intent paths, so those leave the
        // first-enter mark unsaved.
        saveStringPrefAndCookie("firstEnter", "complete", false)
    }
}
