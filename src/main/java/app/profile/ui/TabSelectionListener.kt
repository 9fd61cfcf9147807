package app.profile.ui

import android.util.Log
import com.google.android.material.tabs.TabLayout
import ru.talvomex.mmrs.setSignalValue

class TabSelectionListener(
    private val tabLayout : TabLayout,
    private val owner: TabbedPageHolder
) : TabLayout.d_2 {
    override fun a() {
    }

    override fun b(g: TabLayout.g_2?) {
        // One-shot flag set by TabModeChangeObserver. It is consumed here so a mirrored selection
        // is not re-broadcast.
        if (owner.ignoreNextSelection) {
            owner.ignoreNextSelection = false
            return
        }

        // A null tab keeps the previous shared value, yet the broadcast carries null, which
        // receivers ignore.
        val value = g?.d ?: TabbedPageHolder.selectedTab
        TabbedPageHolder.selectedTab = value
        Log.w("CameraAR-pimsvh", "onTabSelected (tab: $value), me: ${tabLayout.hashCode()}")
        setSignalValue("EVENT_MODE_CHANGE", mapOf(
            "tab" to g?.d,
            "sender" to tabLayout.hashCode()
        ))
    }

    override fun c() {
    }
}
