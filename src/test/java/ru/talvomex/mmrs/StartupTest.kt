/*
 * Drives the app's launch with AppHost.launch and checks the class of the first activity it
 * starts, after preparing the state a launch reads: the default shared preferences, a locale
 * config file under filesDir, and the locale data held by LocaleApi. The update test swaps in a
 * security manager so that the app's exit becomes a catchable exception, and removes it
 * afterwards.
 */
package ru.talvomex.mmrs

import android.app.AlertDialog
import android.os.Looper
import android.preference.PreferenceManager
import app.activation.BuildType
import locale.LocaleApi
import locale.LocaleItem
import locale.LocaleResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.security.Permission

/** J1: the app's start from the manifest's launcher. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /**
     * Null when the launch started no activity.
     */
    private fun startedAfterLaunch(): String? {
        AppHost.launch(steps = 1)
        return AppHost.started.firstOrNull()?.component?.className
    }

    @Test
    fun firstRunOpensOnboardingAndLaterRunsTheCamera() {
        // With no "firstEnter" preference, the launch opens onboarding and records "complete", so
        // the next launch goes to the camera module.
        assertEquals("ru.talvomex.mmrs.onboarding.OnboardingActivity", startedAfterLaunch())
        assertEquals("complete", prefs.getString("firstEnter", null))
        assertEquals(MODULE_ARCAMERA_CLASS, startedAfterLaunch())
    }

    /** J1: a required version above the installed one stops the start at the update dialog, whose button opens the store page. */
    @Test
    fun olderVersionThanTheServerRequiresShowsTheUpdateDialog() {
        val app = RuntimeEnvironment.getApplication()
        // The server's settings as the app stored them on an earlier start (the installed version code is 1).
        fun required(code: Int) = File(app.filesDir, "locale/locale_config.txt").apply { parentFile!!.mkdirs() }
            .writeText("""{"name":"en","items":[{"key":"required_version_code","value":"$code"}]}""")
        prefs.edit().putString("firstEnter", "complete").commit()
        // Required 1 equals the installed 1, so no dialog appears; the required 2 below exceeds
        // it, and nothing is started.
        required(1)
        assertEquals(MODULE_ARCAMERA_CLASS, startedAfterLaunch())

        required(2)
        assertNull(startedAfterLaunch())
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(getLocalizedString("update_app_message"), shadowOf(dialog).message.toString())
        System.setSecurityManager(object : SecurityManager() {
            // Every other permission check passes, so only exit is turned into an exception.
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            fail("the update button ends the app")
        } catch (e: SecurityException) {
            assertEquals("exit 0", e.message)
        } finally {
            System.setSecurityManager(null)
        }
        // The click opened the store link before exiting, so the started activity is still
        // recorded.
        assertEquals(getLocalizedString("update_app_link"), shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun debugPrefPicksTheBuildTypeAndFallsBackToRelease() {
        prefs.edit().putInt("debug", 2).commit()
        AppHost.launch(steps = 1)
        assertEquals(BuildType.DEBUG_REMOTE, QrActivator.buildType)
        // An unmapped value such as 7 falls back to RELEASE.
        prefs.edit().putInt("debug", 7).commit()
        AppHost.launch(steps = 1)
        assertEquals(BuildType.RELEASE, QrActivator.buildType)
    }

    @Test
    fun localizedStringPrefersTheLocaleServerThenResourcesThenTheKey() {
        // LocaleApi.current is written under its lock, and applyCurrent makes the lookup use it.
        synchronized(LocaleApi.lock) {
            LocaleApi.current = LocaleResponse("en", listOf(LocaleItem("Weiter", "next")))
        }
        LocaleApi.applyCurrent()
        assertEquals("Weiter", getLocalizedString("next"))
        // A key the locale server lacks falls back to the string resource of that name, and a key
        // found nowhere comes back as itself.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), getLocalizedString("app_name"))
        assertEquals("no_such_key", getLocalizedString("no_such_key"))
    }
}
