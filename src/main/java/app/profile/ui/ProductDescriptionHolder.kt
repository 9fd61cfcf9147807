/*
 * Shows a profile item's product description in a TextView inside the container, skipping items
 * already bound or lacking product data.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R

class ProductDescriptionHolder(itemView: View) : BaseProfileHolder(itemView) {

    /**
     * Must be assigned before bind runs, or reading it throws.
     */
    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        if (this.item == item) return
        // Items without product data are ignored and the previously bound item stays.
        if (item?.productData == null) {
            return
        }
        this.item = item
        // If the container has no such view, the item is still stored but no text is set.
        container.findViewById<TextView>(R.id.productDescription)
            ?.let {
                it.text = item.productData?.description
            }
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
