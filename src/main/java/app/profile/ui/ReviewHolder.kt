/*
 * View holder whose back button is wired once through ItemClickListener with kind 1. It also holds
 * a back callback that finishes the host Activity.
 */
package app.profile.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import app.profiles.ProfileAdapterItem

class ReviewHolder(val container: ViewGroup) : BaseProfileHolder(container) {

    /**
     * Enabled at construction. It does nothing when the container's context is not an Activity.
     */
    val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (container.context is Activity) {
                (container.context as Activity?)?.finish()
            }
        }
    }

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        // Later binds only store the item, and expanded keeps the listener from being set again.
        if (expanded) {
            return
        }
        expanded = true
        container.findViewById<View>(ru.talvomex.mmrs.R.id.buttonBack)?.setOnClickListener(
            ItemClickListener(this, 1)
        )
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
