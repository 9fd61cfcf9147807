/*
 * Binds one product into an inflated layout: name, neighbor name, price text, mark, a localized
 * order label, a photo pager and a row of tabs that follows that pager. bind does nothing when the
 * product id equals currentId, so rebinding the same product leaves views and pager position as
 * they are. rootView must be set before bind is called. Pager and tabs are linked both ways:
 * selecting a tab moves the pager, and a page change selects the matching tab through
 * TabPageChangeListener.
 */
package ru.talvomex.mmrs.profiles

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getLocalizedString
import app.profile.ui.BaseProfileHolder

class ProfileTabsHolder(view: View) : BaseProfileHolder(view) {

    var rootView: ViewGroup? = null
    var currentId = 0

    var pager: ViewPager2? = null
    var pageCount = 0
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null

    /**
     * Keeps the tab row following the pager: each selected page selects the tab with the same
     * index.
     */
    class TabPageChangeListener(private val layout: TabLayout) :
        ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            layout.selectTab(layout.getTabAt(position), true)
        }
    }

    override fun bind(item: ProfileAdapterItem?) {
        val item = item ?: return
        val productData = item.productData ?: return
        // The id is compared before anything is stored, so a repeated bind of the same product
        // keeps the current pager page.
        if (productData.productId == this.currentId) return
        this.item = item
        this.currentId = productData.productId
        val images = productData.media
        val profileImage = images?.firstOrNull()?.url
        val profileImageHash = images?.firstOrNull()?.hash
        if (!this.expanded) {
            this.expanded = true
        }
        val layout = rootView!!
        val name = layout.findViewById<TextView>(R.id.name)
        if (name != null) {
            val nameText = productData.name
            name.text = nameText
            // An empty or null name is made INVISIBLE rather than GONE, so the row keeps its
            // height.
            name.visibility = if (nameText?.isNotEmpty() == true) View.VISIBLE else View.INVISIBLE
            // The neighbor name is only filled in when the layout also has a name view.
            val neighborsView = layout.findViewById<TextView>(R.id.neighbors)
            neighborsView?.text = productData.neighborName
        }
        val stockRow = layout.findViewById<TextView>(R.id.stock)
        if (stockRow != null) {
            stockRow.text = productData.formatPrice()
            // Visibility is checked after the text is set, so an empty formatPrice result hides
            // the row.
            stockRow.visibility = if (stockRow.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        }
        val markValue = layout.findViewById<TextView>(R.id.mark)
        if (markValue != null) {
            // The mark is filled by ProfileProductViewHolder's shared price binder, so both
            // holders format it the same way.
            ProfileProductViewHolder.PriceBinder.bindPrice(markValue, productData)
        }
        // The sku view is looked up inside the card view rather than across the whole layout.
        layout.findViewById<View>(R.id.card)?.findViewById<TextView>(R.id.sku)?.let { textView ->
            textView.text = getLocalizedString("order_label")
        }
        val pagerView = layout.findViewById<ViewPager2>(R.id.description)
        // A product without images gets an empty pager, so a recycled holder shows none of the
        // previous product's photos.
        if (pagerView != null) {
            val pagerItems = images.orEmpty().toPhotoAdapterItems()
            this.pager = pagerView
            // pageCount decides how many tabs are built below. When the layout has no pager view,
            // it keeps the previous product's value.
            this.pageCount = pagerItems.size
            pagerView.adapter =
                ProductCarouselAdapter(pagerItems, R.layout.loading_spinner)
        }
        val tabLayout = layout.findViewById<TabLayout>(R.id.tabs)
        if (tabLayout != null) {
            // The tabs are rebuilt from scratch on every bind. With 0 or 1 photos no tabs are
            // added. With pageCount 3, tabs are added until tabCount is 3, and only the first one,
            // added while tabCount is 0, is selected.
            tabLayout.removeAllTabs()
            if (this.pageCount > 1) {
                while (tabLayout.tabCount < this.pageCount) {
                    tabLayout.addTab(
                        tabLayout.newTab(),
                        tabLayout.tabCount == 0
                    )
                }
            }
            // Clearing first leaves exactly one tab listener after each bind, instead of one per
            // bind.
            tabLayout.clearOnTabSelectedListeners()
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    if (tab == null) return
                    pager?.setCurrentItem(tab.position, true)
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }
            })
            val callback = TabPageChangeListener(tabLayout)
            // The old callback is unregistered before the new one is registered, so repeated binds
            // do not stack page callbacks on the pager.
            pageCallback?.let { this.pager?.unregisterOnPageChangeCallback(it) }
            pageCallback = callback
            this.pager?.registerOnPageChangeCallback(callback)
        }
    }
}
