/*
 * A profile list row that holds a tab strip and keeps it in step with other tab strips. Its first
 * bind attaches a TabSelectionListener and a weakly held TabModeChangeObserver. Later binds
 * reselect the shared selectedTab when the bound item's id changes. The lateinit container must be
 * assigned before bind is called.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import app.profiles.ProfileAdapterItem
import com.google.android.material.tabs.TabLayout
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.weakObserve

class TabbedPageHolder(view: View) : BaseProfileHolder(view) {
    var ignoreNextSelection = false
    var lastTabIndex = 0
    lateinit var container: ViewGroup

    companion object {
        /**
         * Shared by all holders, so each tab strip restores the tab last picked in any of them.
         */
        var selectedTab = 0
    }

    override fun bind(item: ProfileAdapterItem?) {
        val view = container

        // Listeners are attached once per holder; a recycled holder keeps them.
        if (!expanded) {
            expanded = true

            view.findViewById<TabLayout>(R.id.tabs)?.let { tabs ->
                tabs.selectTab(tabs.getTabAt(selectedTab), true)
                tabs.addOnTabSelectedListener(TabSelectionListener(tabs, this))
                val context = view.context

                if (context is LifecycleOwner) {
                    "EVENT_MODE_CHANGE".weakObserve(context, TabModeChangeObserver(tabs, this))
                }
            }
        }

        // Items without profile data use -1; a change of id reselects selectedTab so that the
        // strip does not keep the previous item's tab.
        val tabIndex = item?.profileData?.profileId ?: -1

        if (tabIndex != lastTabIndex) {
            lastTabIndex = tabIndex

            view.findViewById<TabLayout>(R.id.tabs)?.let { tabs ->
                tabs.selectTab(tabs.getTabAt(selectedTab), true)
            }
        }
    }
}
