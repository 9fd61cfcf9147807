package app.onboarding

import android.view.View
import ar.melsatia.Pair2
import app.activation.AppConstants
import app.collections.CollectionsUtil
import ru.talvomex.mmrs.onboarding.OnboardingActivity
import ru.talvomex.mmrs.reportEventWithData

internal class PhotographerLinkClickListener(
    private val activity: OnboardingActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // The event is reported before the link opens, with from=onboarding as its data.
        reportEventWithData(
            AppConstants.onboardingPhotographerLink,
            CollectionsUtil.mapOfPair(Pair2("from", "onboarding"))
        )
        OpenPhotographerUrlTask(activity).invoke()
    }
}
