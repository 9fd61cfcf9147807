/*
 * Handles the onboarding Next button. On the last page it opens CameraActivity by class name,
 * makes photographer_info unclickable and reports the finish event. On any other page it moves the
 * pager found by R.id.viewPager forward one page with animation and reports the next event.
 */
package app.onboarding

import android.content.Intent
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.activation.AppConstants
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.onboarding.OnboardingActivity
import ru.talvomex.mmrs.reportEvent

internal class NextButtonListener(
    private val viewPager: ViewPager2,
    private val activity: OnboardingActivity
) : View.OnClickListener {
    override fun onClick(view: View) {
        // If the adapter isn't an OnboardingAdapter, the click does nothing.
        val itemCount = (viewPager.adapter as? OnboardingAdapter)?.itemCount ?: return
        // Example: with 3 pages, item 2 gives 2 >= 2, so onboarding finishes; item 1 moves to 2.
        if (viewPager.currentItem >= itemCount - 1) {
            val intent = Intent()
            intent.setClassName(
                activity,
                "ru.talvomex.mmrs.cameraeasyar2.CameraActivity"
            )
            // SINGLE_TOP with CLEAR_TOP reuses an existing CameraActivity and finishes the
            // activities above it instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            activity.startActivity(intent)
            // Prevent further clicks on this view
            val photographerView = activity.findViewById<View>(R.id.photographer_info)
            if (photographerView != null) {
                photographerView.setClickable(false)
            }
            AppConstants.onboardingFinish.reportEvent()
        } else {
            (activity.findViewById<View>(R.id.viewPager) as ViewPager2?)?.let {
                it.setCurrentItem(it.currentItem + 1, true)
            }
            AppConstants.onboardingNext.reportEvent()
        }
    }
}
