/*
 * Binds a profile row, updating its item on every bind but attaching the tags frame click
 * listener, action 0, only once, guarded by expanded.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R

internal class ProfileItemHolder(
    view : View
) : BaseProfileHolder(view) {

    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        // The item is stored before the guard, so the listener, which reads holder.item at click
        // time, always sees the latest binding.
        this.item = item
        if (expanded) return
        expanded = true

        container.findViewById<View>(R.id.tags_list_frame)
            ?.setOnClickListener(
                ItemClickListener(
                    this,
                    0
                )
            )
    }
}
