/*
 * Fills a price section with a product's current and old price, and hides the current price when
 * its formatted text is empty. bind does nothing when given the same item it already holds. Both
 * text views are optional lookups inside container, which must be set first.
 */
package ru.talvomex.mmrs.profiles

import app.profile.ui.BaseProfileHolder
import app.profiles.ProfileAdapterItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ru.talvomex.mmrs.R

class ProductDescriptionViewHolder(
    view: View
) : BaseProfileHolder(view) {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    lateinit var container: ViewGroup

    override fun bind(
        profile: ProfileAdapterItem?
    ) {
        // This also skips a null profile when item is already null.
        if (this.item == profile) return

        this.item = profile

        val product = profile?.productData

        // 1. Show the price, if possible
        val priceTextView = container.findViewById<TextView?>(R.id.i_feedback_product_price)
        if (priceTextView != null) {
            priceTextView.text = product?.formatPrice()
            // INVISIBLE keeps the view's space in the layout, so the section does not shift when
            // there is no price.
            priceTextView.visibility = if (priceTextView.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }

        // 2. Show the old price
        val oldPriceTextView = container.findViewById<TextView?>(R.id.i_feedback_product_price_old)
        if (oldPriceTextView != null) {
            ProfileProductViewHolder.PriceBinder.bindPrice(oldPriceTextView, product)
        }
    }

}
