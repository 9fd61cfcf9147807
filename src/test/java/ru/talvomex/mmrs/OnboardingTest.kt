/*
 * Runs the first-run onboarding under Robolectric. One test pages through it with the submit
 * button and checks that the final tap starts the camera and reports the onboarding tap event. The
 * other checks that the notification rationale dialog requests the permission only on OK. Both
 * take the onboarding activity as the last screen AppHost.launch returns after two steps.
 */
package ru.talvomex.mmrs

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.yandex.metrica.YandexMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import ru.talvomex.mmrs.onboarding.OnboardingActivity

/** J2: the first run's onboarding pages lead to the camera. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @Test
    fun nextWalksThePagesAndStartOpensTheCamera() {
        val onboarding = AppHost.launch(steps = 2).last() as OnboardingActivity
        val pager = onboarding.findViewById<ViewPager2>(R.id.viewPager)
        val submit = onboarding.findViewById<View>(R.id.submit)
        val label = onboarding.findViewById<TextView>(R.id.nextBtn)
        // Two clicks move the pager from page 0 to 1, then to 2; each click is idled so the page
        // change lands before the check.
        for (page in 1..2) {
            submit.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(page, pager.currentItem)
        }
        // On the last page the button shows the localized start text, and the next click leaves
        // onboarding instead of paging.
        assertEquals(getLocalizedString("start"), label.text.toString())
        submit.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MODULE_ARCAMERA_CLASS, started.component?.className)
        assertTrue(YandexMetrica.getReportedEvents().any { it.name == STAT_ONBOARDING_BUTTON_TAP })
    }

    /** J3: with notifications off, the rationale's OK requests POST_NOTIFICATIONS; "no thanks" requests nothing. */
    @Test
    fun notificationRationaleRequestsOnlyOnOk() {
        val app = RuntimeEnvironment.getApplication()
        // Notifications off and the rationale flag set for POST_NOTIFICATIONS, so the request
        // shows the rationale dialog first.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        val onboarding = AppHost.launch(steps = 2).last() as OnboardingActivity
        // Negative is tried before positive: nothing has been requested yet, so a null after the
        // negative click shows that the click requested nothing.
        for (button in listOf(AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE)) {
            NotificationPermissionActivity.requestNotificationPermission(onboarding)
            shadowOf(Looper.getMainLooper()).idle()
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // lastRequestedPermission is null until some request is made, hence the safe calls.
            val requested = shadowOf(onboarding).lastRequestedPermission?.requestedPermissions
            if (button == AlertDialog.BUTTON_NEGATIVE) assertNull(requested)
            else assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), requested?.toList())
        }
    }
}
