/*
 * Applies tab changes broadcast on the mode-change event to this TabLayout, skipping events that
 * this same layout sent.
 */
package app.profile.ui

import android.util.Log
import androidx.lifecycle.Observer
import com.google.android.material.tabs.TabLayout

class TabModeChangeObserver(
    private val tabLayout : TabLayout,
    private val owner: TabbedPageHolder
): Observer<Any?> {
    override fun onChanged(m: Any?) {
        if (m is Map<*, *>) {
            // The sender is the sending layout's hashCode; a missing sender becomes -1.
            val sender = m["sender"] as? Int ?: -1

            if (sender != tabLayout.hashCode()) {
                val selected = m["tab"] as? Int

                if (selected != null) {
                    // Flags the holder so that TabSelectionListener swallows the selection this
                    // call triggers and does not broadcast it back. An unchanged tab fires a
                    // reselect instead, so no flag is needed then.
                    if (selected != tabLayout.selectedTabPosition) owner.ignoreNextSelection = true
                    Log.w("CameraAR-pimsvh", "MODE_CHANGE (tab: $selected, sender: $sender), me: ${tabLayout.hashCode()}")
                    tabLayout.selectTab(tabLayout.getTabAt(selected), true)
                }
            }
        }
    }
}
