package app.profile.ui

import android.view.View
import app.profiles.ProfileAdapterItem

/**
 * Holder for the profile item. A click opens ProfileActivity through action 0.
 */
internal class ProfileItemHolder(
    view : View
) : BaseProfileHolder(view) {

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        // The item is updated on every bind, but the listener is attached only once. It reads item
        // at click time.
        if (initialFlag) return
        initialFlag = true

        container.findViewById<View>(R.id.tags_list_frame)
            ?.setOnClickListener(
                ItemClickListener(
                    this,
                    0
                )
            )
    }
}
