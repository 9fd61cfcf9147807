/*
 * Broadcasts user tab selections on the mode-change event as a map of tab position and the sending
 * layout's hashCode. It also stores the tab in the shared selectedTab.
 */
package app.profile.ui

import android.util.Log
import com.google.android.material.tabs.TabLayout
import ru.talvomex.mmrs.setValue

class TabSelectionListener(
    private val tabLayout : TabLayout,
    private val owner: TabbedPageHolder
) : TabLayout.OnTabSelectedListener {
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabSelected(g: TabLayout.Tab?) {
        // A selection caused by TabModeChangeObserver is consumed here once, so it is not
        // rebroadcast.
        if (owner.ignoreNextSelection) {
            owner.ignoreNextSelection = false
            return
        }

        // A null tab keeps the previous shared value, while the broadcast carries a null tab,
        // which TabModeChangeObserver ignores.
        val value = g?.position ?: TabbedPageHolder.selectedTab
        TabbedPageHolder.selectedTab = value
        Log.w("CameraAR-pimsvh", "onTabSelected (tab: $value), me: ${tabLayout.hashCode()}")
        "EVENT_MODE_CHANGE".setValue(mapOf(
            "tab" to g?.position,
            "sender" to tabLayout.hashCode()
        ))
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }
}
