/*
 * Updates the onboarding UI when a page is selected. The Next button reads "start" on the last
 * page and "next" otherwise, and the title paragraph gets a per-page string. The page position and
 * memory info are then logged.
 */
package app.onboarding

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getMemoryInfo
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.onboarding.OnboardingActivity

internal class OnboardingPageCallback(
    private val buttonView: View?,
    private val pager: ViewPager2,
    private val activity: OnboardingActivity
) : ViewPager2.OnPageChangeCallback() {
    override
    fun onPageSelected(position: Int) {
        // A non-OnboardingAdapter adapter, a missing or non-TextView button, or a missing title
        // each end the update early, skipping the later steps.
        val itemCount = (pager.adapter as? OnboardingAdapter)?.itemCount ?: return
        val btn = buttonView?.findViewById<View>(R.id.nextBtn)
        val btnTxt = btn as? TextView ?: return
        btnTxt.text = getLocalizedString(if (position == itemCount - 1) "start" else "next")
        val titleTxt = (activity.findViewById<View>(R.id.title_paragraph_2) as TextView?) ?: return
        titleTxt.text = getLocalizedString(
            when (position) {
                // Positions 0 to 2 have their own titles; any other position falls back to the
                // first.
                0 -> "onboarding_page1_title3_1"
                1 -> "onboarding_page1_title3_2"
                2 -> "onboarding_page1_title3_3"
                else -> "onboarding_page1_title3_1"
            }
        )
        Log.w("CameraAR-onbr", "$position (${getMemoryInfo()})")
    }

}
