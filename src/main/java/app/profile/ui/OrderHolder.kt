/*
 * View holder that shows an item's feedback rating in a StarsView and wires the back button, once
 * per holder, to ItemClickListener with kind 3.
 */
package app.profile.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.view.StarsView

class OrderHolder(val container: ViewGroup) : BaseProfileHolder(container) {

    /**
     * Enabled from creation. It finishes the host Activity when the container's context is an
     * Activity, and otherwise does nothing.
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
        // This runs on every bind, so the stars follow the current item. A missing rating shows 0.
        container.findViewById<StarsView>(ru.talvomex.mmrs.R.id.feedbackStars)?.value =
            item?.feedbackData?.rating?.toFloat() ?: 0.0f
        // expanded guards the one-time listener setup below.
        if (expanded) {
            return
        }
        expanded = true
        container.findViewById<View>(ru.talvomex.mmrs.R.id.buttonBack)?.setOnClickListener(
            ItemClickListener(this, 3)
        )
    }

    companion object {
        const val DEFAULT_POSITION: Int = 0
    }
}
