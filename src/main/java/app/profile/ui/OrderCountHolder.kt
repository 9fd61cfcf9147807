/*
 * View holder that writes the order count from an item's order data into productOrderCount.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R

class OrderCountHolder(itemView: View) : BaseProfileHolder(itemView) {

    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        // Rebinding the same item does nothing. An item without order data is ignored, and the
        // previous item and text stay in place.
        if (this.item == item) {
            return
        }
        if (item?.orderDataResponse == null) {
            return
        }
        this.item = item
        container.findViewById<TextView>(R.id.productOrderCount)
            ?.let {
                // A null count is shown as 0.
                it.text =
                    (item.orderDataResponse?.data ?: 0).toString()
            }
    }

    companion object {
        const val DEFAULT_POSITION = 0
    }
}
