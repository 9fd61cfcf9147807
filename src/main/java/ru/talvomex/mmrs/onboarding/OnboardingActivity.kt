/*
 * Sets up a three-page onboarding pager. OnboardingAdapter feeds the pages to a ViewPager2, and
 * TabLayoutMediator keeps a TabLayout in step with the pager. OnboardingPageCallback receives page
 * changes, NextButtonListener handles taps on the submit view, and PhotographerLinkClickListener
 * handles taps on the photographer info view. All of this wiring happens only when the layout
 * contains both the pager and the tab layout. onCreate always ends by publishing onboardingFlag =
 * false on AppConstants.onboardingSignal. Every other lifecycle override only calls super and logs
 * memory info.
 */
package ru.talvomex.mmrs.onboarding

import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import app.activation.AppConstants
import app.onboarding.NextButtonListener
import app.onboarding.OnboardingAdapter
import app.onboarding.OnboardingPageCallback
import app.onboarding.PhotographerLinkClickListener
import app.onboarding.TabConfigurator
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import ru.talvomex.mmrs.NotificationPermissionActivity
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getMemoryInfo
import ru.talvomex.mmrs.setValue

class OnboardingActivity : NotificationPermissionActivity() {

    /**
     * Passed to OnboardingAdapter as its page list, so its three entries give the pages 0, 1 and
     * 2.
     */
    private val pageIndices = arrayListOf(0, 1, 2)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.w("CameraAR-onbr", "OnboardingActivity.onCreate() (${getMemoryInfo()}) $this")


        setContentView(R.layout.onboarding_activity)

        Log.w("CameraAR-onbr", "initObservers $this")

        registerResultCallbacks()

        // If the pager is missing, none of the wiring below runs and the screen has no adapter.
        findViewById<ViewPager2>(R.id.viewPager)?.also { viewPager ->
            val adapter = OnboardingAdapter(pageIndices)
            viewPager.adapter = adapter

            findViewById<TabLayout>(R.id.tabLayout)?.also {
                // The adapter is assigned before attach(), because TabLayoutMediator needs the
                // ViewPager2 to have an adapter when it attaches.
                TabLayoutMediator(it, viewPager, TabConfigurator()).apply { attach() }

                val button = findViewById<View>(R.id.submit)
                // The callback gets this lookup of the submit view, which may be null if the
                // layout lacks it.
                val callback = OnboardingPageCallback(button, viewPager, this)
                viewPager.registerOnPageChangeCallback(callback)

                // The submit view is looked up again here, and the next-page listener is attached
                // only if it exists.
                findViewById<View>(R.id.submit)?.also {
                    it.setOnClickListener(NextButtonListener(viewPager, this))
                    it.isClickable = true
                }

                findViewById<View>(R.id.photographer_info)?.also { view ->
                    val clickListener = PhotographerLinkClickListener(this)
                    view.setOnClickListener(clickListener)
                }
            }
        }

        // Runs whether or not the pager was found, so the signal is always emitted once per
        // onCreate.
        AppConstants.onboardingSignal.setValue(mapOf(AppConstants.onboardingFlag to false))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.w("CameraAR-onbr", "OnboardingActivity.onAttachedToWindow() (${getMemoryInfo()}) $this")
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.w("CameraAR-onbr", "OnboardingActivity.onDetachedFromWindow() (${getMemoryInfo()}) $this")
    }


    override fun onStart() {
        super.onStart()
        Log.w("CameraAR-onbr", "OnboardingActivity.onStart() (${getMemoryInfo()}) $this")
    }

    override fun onResume() {
        super.onResume()
        Log.w("CameraAR-onbr", "OnboardingActivity.onResume() (${getMemoryInfo()}) $this")
    }

    override fun onPause() {
        super.onPause()
        Log.w("CameraAR-onbr", "OnboardingActivity.onPause() (${getMemoryInfo()}) $this")
    }

    override fun onStop() {
        super.onStop()
        Log.w("CameraAR-onbr", "OnboardingActivity.onStop() (${getMemoryInfo()}) $this")
    }
    override fun onDestroy() {
        super.onDestroy()
        Log.w("CameraAR-onbr", "OnboardingActivity.onDestroy() (${getMemoryInfo()})  $this")
    }

    companion object {
        const val INITIAL_PAGE = 0
    }
}
