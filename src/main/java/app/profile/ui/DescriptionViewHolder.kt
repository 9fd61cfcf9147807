/*
 * Shows a profile's description and hides the text view when the description is null or empty.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.toHashed

class DescriptionViewHolder(view: View) : BaseProfileHolder(view) {

    companion object {
        const val DEFAULT_POSITION = 0
    }

    internal var itemId: Int = DEFAULT_POSITION
    internal var itemHash: String? = null
    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        val d = item?.profileData
        val currentId = d?.profileId ?: -1
        // The hash of the description's string form, together with the profile id, decides whether
        // a rebind is skipped; a null profile binds as id -1 with an empty hash.
        val currentHash = if (d != null) d.description.toString().toHashed() else ""
        if (currentId == itemId && currentHash == itemHash)
            return
        itemHash = currentHash
        itemId = currentId
        val textView: TextView? = container.findViewById(R.id.description_text)
        if (textView != null) {
            val text = d?.description
            textView.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
            textView.text = text
        }
    }
}
