/*
 * Binds a product header: name, current and old price, the localized order label, a photo pager
 * and a TabLayout of page tabs that stays in sync with the pager both ways. Each bind is keyed on
 * productId through selectedId, so rebinding the same product does nothing. pager and pageCount
 * carry over between binds. The tab listener and the pager callback are removed and re-added on
 * each bind, so only one of each is active.
 */
package ru.talvomex.mmrs.profiles

import app.profile.ui.BaseProfileHolder
import app.profiles.ProfileAdapterItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString

class ProductTabsViewHolder(
    container: View
) : BaseProfileHolder(container) {

    companion object {

        const val INITIAL_INDEX = 0
    }

    lateinit var container: ViewGroup
    /**
     * Starts at 0, so a product with id 0 would be skipped on a first bind unless the creator
     * resets it. PipViewHolderFactory sets it to -1.
     */
    var selectedId = 0
    var pager: ViewPager2? = null
    var pageCount = 0
    private var tabListener: TabLayout.OnTabSelectedListener? = null
    private var pageSync: Pair<ViewPager2, TabSyncListener>? = null

    override fun bind(
        profile: ProfileAdapterItem?
    ) {
        // An item without product data changes nothing, not even item.
        val b = profile?.productData ?: return

        // do not react if already selected
        if (selectedId == b.productId) return

        item = profile
        // Set before any view is touched, so a bind that fails further down still counts this
        // product as shown.
        selectedId = b.productId
        val photos = b.media
        val primaryPhotoUrl = photos
            ?.firstOrNull()
            ?.url

        if (!expanded)
            expanded = true

        val caption = container.findViewById<TextView?>(R.id.i_feedback_product_about)

        if (caption != null) {
            caption.text = b.name
            caption.visibility = if (b.name.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }

        val priceTextView = container.findViewById<TextView?>(R.id.i_feedback_product_price)
        if (priceTextView != null) {
            priceTextView.text = b.formatPrice()
            priceTextView.visibility = if (priceTextView.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }

        val oldPriceTextView = container.findViewById<TextView?>(R.id.i_feedback_product_price_old)
        if (oldPriceTextView != null) {
            ProfileProductViewHolder.PriceBinder.bindPrice(oldPriceTextView, b)
        }

        val orderLabelBlock = container.findViewById<View?>(R.id.order_price_section)
        if (orderLabelBlock != null) {
            val orderLabel = orderLabelBlock.findViewById<TextView?>(R.id.o_product_button_buy_text)
            if (orderLabel != null) orderLabel.text = getLocalizedString("order_label")
        }

        val viewPager = container.findViewById<ViewPager2?>(R.id.feedback_product_photo_pager)
        // pager and pageCount are only replaced here. Without a pager view they keep the values
        // from an earlier bind; a product without media gets an empty pager.
        if (viewPager != null) {
            val viewPagerPhotos = photos.orEmpty().toPhotoAdapterItems()

            val adapter = ProductCarouselAdapter(
                items = viewPagerPhotos,
                layoutRes = R.layout.h_feedback_product_tabs_item
            )

            pager = viewPager
            pageCount = viewPagerPhotos.size
            viewPager.adapter = adapter

        }

        // тут - следует пересинхронизировать вкладки с переключением
        val secTabLayout = container.findViewById<TabLayout?>(R.id.suggestionListTabLayout)

        if (secTabLayout != null) {
            // Tabs are rebuilt from scratch. A pageCount of 3 gives three tabs; 0 or 1 gives none.
            secTabLayout.removeAllTabs()

            if (pageCount > 1) {
                while(secTabLayout.tabCount < pageCount) {
                    secTabLayout.addTab(secTabLayout.newTab())
                }
            }

            // реагировать на нажатие на вкладки
            tabListener?.let { secTabLayout.removeOnTabSelectedListener(it) }
            // When a tab is tapped, the pager scrolls smoothly to that tab's index. A null tab is
            // ignored.
            secTabLayout.addOnTabSelectedListener(
                object : TabLayout.OnTabSelectedListener {
                    override fun onTabReselected(tab: TabLayout.Tab?) {}
                    override fun onTabUnselected(tab: TabLayout.Tab?) {}
                    override fun onTabSelected(
                        tab: TabLayout.Tab?
                    ) {
                        pager?.setCurrentItem(tab?.position ?: return, true)
                    }
                }.also { tabListener = it }
            )

            // и перелистывать в зависимости от свайпа тоже
            pageSync?.let { (oldPager, oldSync) -> oldPager.unregisterOnPageChangeCallback(oldSync) }
            // The old callback is unregistered from the pager it was added to, which the pair
            // remembers even if pager has since changed.
            pageSync = null
            // With no pager nothing is registered and pageSync stays null. Otherwise pageSync
            // records this pager with its listener so the next bind can remove it.
            pager?.registerOnPageChangeCallback(
                TabSyncListener(secTabLayout).also { sync -> pageSync = pager?.let { it to sync } }
            )

        }

    }

    /**
     * Selects the tab at the pager's new position. When the change came from a tab tap, that tab
     * is already selected, so TabLayout reports a reselect, which the listener ignores, and the
     * two never loop.
     */
    class TabSyncListener(
        val layout: TabLayout
    ) : ViewPager2.OnPageChangeCallback() {

        override fun onPageSelected(position: Int) {
            layout.selectTab(layout.getTabAt(position), true)
        }
    }
}
