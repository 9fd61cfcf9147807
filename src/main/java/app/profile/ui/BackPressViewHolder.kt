/*
 * Holds the profile list's back row: a click on its back button goes through ClickHandler2, which
 * calls backCallback, and that callback finishes the hosting activity.
 */
package app.profile.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R

internal class BackPressViewHolder(v: ViewGroup) : BaseProfileHolder(v) {

    companion object {
        internal const val TYPE = 0
    }

    internal val container = v

    /**
     * Created enabled; when the view's context is not an Activity, handling the back press does
     * nothing.
     */
    internal val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            (container.context as? Activity)?.finish()
        }
    }

    override fun bind(data: ProfileAdapterItem?) {
        item = data
        // The click listener is attached once per holder; later binds only replace item.
        if(expanded) return
        expanded = true

        container.findViewById<View>(R.id.back_button)
            ?.setOnClickListener(ClickHandler2(ClickHandler2.BACK_BUTTON, this))
    }
}
