/*
 * View holder that shows only the button matching a product's marketplace. On the first bind it
 * wires the more-info button to ClickHandler(2) and each marketplace button to ClickHandler2(1).
 * Every bind then shows the matching button and sets the others INVISIBLE, so they keep their
 * layout space.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import app.profiles.ProfileAdapterItem
import unnamed.Marketplace
import ru.talvomex.mmrs.R

class MarketplaceHolder(itemView: View) : BaseProfileHolder(itemView) {

    /**
     * Must be assigned before bind, or the lateinit access throws.
     */
    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        // expanded serves as a "listeners set" flag, so listeners are attached once per holder
        // even though bind runs on every rebind.
        val firstBind = !expanded
        expanded = true
        if (firstBind) container.findViewById<View>(R.id.buttonMoreInfo)
            ?.setOnClickListener(ClickHandler(2, this))
        // Buttons per marketplace; NONE stands for the "more info" button
        listOf(
            Marketplace.NONE to container.findViewById<View>(R.id.buttonMoreInfo),
            Marketplace.YANDEX to container.findViewById<View>(R.id.buttonYandex),
            Marketplace.OZON to container.findViewById<View>(R.id.buttonOzon),
            Marketplace.WILDBERRIES to container.findViewById<View>(R.id.buttonWildBerries),
            Marketplace.MEGAMARKET to container.findViewById<View>(R.id.buttonMegaMarket),
            Marketplace.OTHER to container.findViewById<View>(R.id.buttonOther)
        ).toMap().let { marketplaceButtonsMap ->
            marketplaceButtonsMap
                .filterNot { it.key == Marketplace.NONE }
                .forEach { entry ->
                    if (firstBind) entry.value?.setOnClickListener(ClickHandler2(1, this))
                }
            // If the item, its product data or its marketplace is null, visibility stays as it
            // was. Example: OZON shows buttonOzon and hides the rest, including the more-info
            // button mapped to NONE.
            item?.productData?.getMarketplace()?.let { marketplace ->
                marketplaceButtonsMap.forEach { entry ->
                    entry.value?.visibility = if (entry.key == marketplace) View.VISIBLE
                    else View.INVISIBLE
                }
            }
        }
    }

    companion object {
        const val DEFAULT_POSITION: Int = 0
    }
}
