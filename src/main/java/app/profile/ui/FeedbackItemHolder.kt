/*
 * Binds a feedback row, filling the user_info text with a localized template in which the
 * profile's name and phone are substituted.
 */
package app.profile.ui

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString

internal class FeedbackItemHolder(
    view : View
) : BaseProfileHolder(view) {

    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {

        // Rebinding the same item returns before any work or validation.
        if (this.item == item) return

        // A null item or one without profileData throws, so every later line can rely on
        // profileData being present.
        this.item = item?.takeIf { it.profileData != null }
            ?: throw Exception("ProfileAdapterItem has no profileData")

        container.findViewById<TextView>(R.id.user_info)?.also {
            val pdata = item?.profileData
            // Missing name or phone replaces its placeholder with an empty string.
            @SuppressLint("SetTextI18n")
            it.text =
                getLocalizedString("order_complete_descr")
                    .replace("{name}", pdata?.name ?: "")
                    .replace("{phone}", pdata?.phone ?: "")
        }
    }
}
