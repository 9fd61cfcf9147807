package ru.talvomex.mmrs

import android.preference.PreferenceManager
import app.activation.BuildType
import locale.LocaleApi
import locale.LocaleItem
import locale.LocaleResponse
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J1: the app's start from the manifest's launcher. */
@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun startedAfterLaunch(): String? {
        AppHost.launch(steps = 1)
        return AppHost.started.firstOrNull()?.component?.className
    }

    @Test
    fun firstRunOpensOnboardingAndLaterRunsTheCamera() {
        assertEquals("ru.talvomex.mmrs.onboarding.OnboardingActivity", startedAfterLaunch())
        assertEquals("complete", prefs.getString("firstEnter", null))
        assertEquals(MODULE_ARCAMERA_CLASS, startedAfterLaunch())
    }

    @Test
    fun debugPrefPicksTheBuildTypeAndFallsBackToRelease() {
        prefs.edit().putInt("debug", 2).commit()
        AppHost.launch(steps = 1)
        assertEquals(BuildType.DEBUG_REMOTE, QrActivator.buildType)
        prefs.edit().putInt("debug", 7).commit()
        AppHost.launch(steps = 1)
        assertEquals(BuildType.RELEASE, QrActivator.buildType)
    }

    @Test
    fun localizedStringPrefersTheLocaleServerThenResourcesThenTheKey() {
        synchronized(LocaleApi.lock) {
            LocaleApi.current = LocaleResponse("en", listOf(LocaleItem("Weiter", "next")))
        }
        LocaleApi.applyCurrent()
        assertEquals("Weiter", getLocalizedString("next"))
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name), getLocalizedString("app_name"))
        assertEquals("no_such_key", getLocalizedString("no_such_key"))
    }
}
