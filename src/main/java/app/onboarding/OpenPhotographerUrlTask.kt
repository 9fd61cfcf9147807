package app.onboarding

import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.onboarding.OnboardingActivity
import ru.talvomex.mmrs.openLink

/**
 * Opens the localized photographer link from the onboarding screen.
 */
internal class OpenPhotographerUrlTask(
    private val activity: OnboardingActivity
) : () -> Unit {
    override operator fun invoke() {
        // The URL comes from localized strings, so each language can point to a different page.
        val url = getLocalizedString("photographer_url_onboarding")
        url.openLink(activity)
    }
}
