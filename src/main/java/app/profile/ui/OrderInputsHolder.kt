/*
 * View holder whose back button is wired on the first bind through ActionClickListener kind 0,
 * which runs backCallback. The callback sends a NEED_RESET_INPUTS value with CREATED as its state
 * and then finishes the host Activity.
 */
package app.profile.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.setValue

class OrderInputsHolder(val container: ViewGroup) : BaseProfileHolder(container) {

    val backCallback = object : OnBackPressedCallback(true) {
        // The reset value is sent before the finish. If the context is not an Activity, only the
        // value is sent.
        override fun handleOnBackPressed() {
            "NEED_RESET_INPUTS".setValue(
                atleastState = Lifecycle.State.CREATED
            )
            if (container.context is Activity) {
                (container.context as Activity?)?.finish()
            }
        }
    }

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        // Later binds only store the item, so the listener is attached just once.
        if (expanded) {
            return
        }
        expanded = true

        container.findViewById<View>(ru.talvomex.mmrs.R.id.buttonBack)?.setOnClickListener(
            ActionClickListener(
                this,
                0
            )
        )
    }

    companion object {
        const val DEFAULT_POSITION: Int = 0
    }
}
