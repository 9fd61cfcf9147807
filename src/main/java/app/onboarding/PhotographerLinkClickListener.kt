/*
 * Reports the photographer-link event tagged from onboarding, then opens the localized link
 * through OpenPhotographerUrlTask.
 */
package app.onboarding

import android.view.View
import app.activation.AppConstants
import ru.talvomex.mmrs.onboarding.OnboardingActivity
import ru.talvomex.mmrs.reportEvent

internal class PhotographerLinkClickListener(
    private val activity: OnboardingActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        AppConstants.onboardingPhotographerLink.reportEvent(mapOf("from" to "onboarding"))
        OpenPhotographerUrlTask(activity).invoke()
    }
}
