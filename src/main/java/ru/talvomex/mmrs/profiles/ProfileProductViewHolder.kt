/*
 * Binds one product card in a two-column grid on a profile screen: name, price, counter, discount
 * label, a marketplace button, and a photo pager with tab indicators. On first use, bind wires the
 * card and marketplace button listeners once. On each new product id it refreshes the texts and
 * the pager, then sets paddings and border drawables from the item's position in its branch.
 * Tapping a photo calls openProduct, which serialises the product and profile into an Intent and
 * starts ProductActivity with a shared-element transition. PriceBinder fills the discount label
 * and its sibling plus sign from a localized template.
 */
package ru.talvomex.mmrs.profiles

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.viewpager2.widget.ViewPager2
import app.activation.BuildType
import app.profile.ui.ActionClickListener
import app.profile.ui.BaseProfileHolder
import app.profile.ui.ClickHandler
import app.profile.ui.ItemClickListener
import app.profiles.JsonHolder
import app.profiles.ProfileAdapterItem
import com.google.android.material.tabs.TabLayout
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.reportEvent
import unnamed.Marketplace
import unnamed.ProductData

class ProfileProductViewHolder(view: View): BaseProfileHolder(view) {

  companion object {
    private const val INITIAL_INDEX = 0
  }

  lateinit var container: ViewGroup

  /**
   * Id of the product last bound; bind returns early while the same product arrives again.
   */
  var boundId: Int = 0

  /**
   * gridIndex and gridCount are the item's position and the total within its branch, and only the
   * grid layout at the end of bind uses them.
   */
  var gridIndex: Int = 0
  var gridCount: Int = 0
  /**
   * Maps each marketplace to its button and is built once on the first bind; an entry is null when
   * the layout lacks that button.
   */
  var productViews = mapOf<Marketplace, View?>()
  var photoPager: ViewPager2? = null
  var productCount: Int = 0
  private var pageCallback: TabSyncPageCallback? = null

  override fun bind(item: ProfileAdapterItem?) {
    // A null item, or one without product data, leaves the previous binding in place.
    val product = item?.productData ?: return
    if(boundId == product.productId) return
    this.item = item
    boundId = product.productId
    val photosInList = product.media
    val firstPhotoUrl: String? = photosInList?.firstOrNull()?.url
    val firstPhotoHash: String? = photosInList?.firstOrNull()?.hash
    val card = container
    // The expanded flag guards the one-time wiring, so click listeners and the button map are not
    // recreated on every bind.
    if(!expanded) {
      expanded = true
      card.setOnClickListener(ActionClickListener(this, 1))
      productViews = mapOf(
        Marketplace.NONE to card.findViewById<View>(R.id.orderButton),
        Marketplace.YANDEX to card.findViewById<View>(R.id.viewProductYandex),
        Marketplace.OZON to card.findViewById<View>(R.id.viewProductOzon),
        Marketplace.WILDBERRIES to card.findViewById<View>(R.id.viewProductWB),
        Marketplace.MEGAMARKET to card.findViewById<View>(R.id.viewProductGrocery),
        Marketplace.OTHER to card.findViewById<View>(R.id.viewProductOther),
      )
      // Every marketplace button, the order button included, gets the same handler with action 4;
      // further down, bind replaces the order button's listener with one using action 2.
      productViews.values.forEach { it?.setOnClickListener(ClickHandler(holder = this, action = 4)) }
    }
    gridIndex = item.positionInBranch
    gridCount = item.totalInBranch
    val nameTextView: TextView? = card.findViewById(R.id.productName)
    nameTextView?.let {
      it.text = product.name
      // INVISIBLE keeps the text's space reserved in the layout, unlike GONE.
      it.visibility = if (product.name.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
      card.findViewById<TextView?>(R.id.desc)?.text = product.neighborName
    }
    val priceTextView = card.findViewById<TextView?>(R.id.price)
    priceTextView?.let {
      it.text = product.formatPrice()
      it.visibility = if (it.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
    }
    val counter = card.findViewById<TextView?>(R.id.counter)
    counter?.let {
      it.text = product.counterText ?: ""
    }
    card.findViewById<TextView?>(R.id.priceLabel)?.let {
      PriceBinder.bindPrice(it, product)
    }
    val orderButton = card.findViewById<View?>(R.id.orderButton)
    orderButton?.let {
      it.findViewById<TextView?>(R.id.title)?.text = getLocalizedString("order_label")
      it.setOnClickListener(ItemClickListener(holder = this, action = 2))
    }
    val pager = card.findViewById<ViewPager2?>(R.id.productPhotoPager)
    // The adapter gets openProduct as its tap callback, so tapping a photo opens the product
    // screen with that photo's index.
    if(pager != null && photosInList != null) {
      val photos = photosInList.toPhotoAdapterItems()
      photoPager = pager
      productCount = photos.size
      pager.adapter = ProductCarouselAdapter(
        photos,
        R.layout.item_profile_image,
        { openProduct(it) }
      )
    } else {
      // Without a pager or media, the count resets to 0, which suppresses the tabs below, and the
      // old adapter is dropped so stale photos are not shown.
      productCount = 0
      pager?.adapter = null
    }

    val tabs = card.findViewById<TabLayout?>(R.id.tabs)
    tabs?.let {
      it.removeAllTabs()
      // Drops the listener from the previous bind before a fresh one is added.
      it.clearOnTabSelectedListeners()
      if(productCount > 1) for(i in it.tabCount until productCount) it.addTab(it.newTab())
      it.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener {
        override fun onTabSelected(tab: TabLayout.Tab?) {
          if(tab == null) return
          photoPager?.setCurrentItem(tab.position, true)
        }

        override fun onTabReselected(tab: TabLayout.Tab?) { }
        override fun onTabUnselected(tab: TabLayout.Tab?) { }
      })
      // photoPager is only reassigned when media is present, so the callback is moved on whichever
      // pager it currently refers to.
      pageCallback?.let { cb -> photoPager?.unregisterOnPageChangeCallback(cb) }
      pageCallback = TabSyncPageCallback(tabs = it).also { cb -> photoPager?.registerOnPageChangeCallback(cb) }
    }
    val region = product.getMarketplace()
    // Only the button for the product's own marketplace is visible; the others are INVISIBLE and
    // keep their place in the layout.
    productViews.forEach { (p, view) ->
      view ?: return@forEach
      view.visibility = if (p != region) View.INVISIBLE else View.VISIBLE
    }
    val context = itemView.context
    if(context != null) {
      val totalWidth = context.resources.getDimension(R.dimen.product_item_padding_outer)
      val cardInnerPadStart = context.resources.getDimension(R.dimen.product_card_padding_start)
      val cardPadTop = context.resources.getDimension(R.dimen.product_card_padding_top)
      val cardInnerPadEnd = context.resources.getDimension(R.dimen.product_card_padding_end)
      val cardInnerPadBottom = context.resources.getDimension(R.dimen.product_card_padding_bottom)
      // Two-column grid: even items sit in the left column, odd items in the right one
      val isEven = gridIndex % 2 == 0
      // In the left column, the outer padding goes on the start side. Only index 0 takes the top
      // padding on the item view; the other items take it inside the card.
      if(isEven) {
        val paddingTop = if(gridIndex == INITIAL_INDEX) cardPadTop.toInt() else 0
        itemView.setPadding(totalWidth.toInt(), paddingTop, 0, 0)
        itemView.findViewById<View?>(R.id.productCard)?.let { cardView ->
          cardView.setPadding(
            cardInnerPadStart.toInt(),
            if(gridIndex != INITIAL_INDEX) cardPadTop.toInt() else 0,
            cardInnerPadEnd.toInt(),
            cardInnerPadBottom.toInt()
          )
          // A bottom border is used when no item follows in the left column. Example: with
          // gridCount 4, index 2 gives 4 >= 4 and gets card_border_bottom_right, while index 0
          // gives 2 < 4 and gets card_border_right.
          if(gridIndex + 2 >= gridCount) {
            cardView.setBackgroundResource(R.drawable.card_border_bottom_right)
          } else {
            cardView.setBackgroundResource(R.drawable.card_border_right)
          }
        }
      } else {
        // The right column mirrors the left: index 1 is the top row, and the start and end inner
        // paddings swap sides.
        val paddingTop = if(gridIndex == 1) cardPadTop.toInt() else 0
        itemView.setPadding(0, paddingTop, totalWidth.toInt(), 0)
        itemView.findViewById<View?>(R.id.productCard)?.let { cardView ->
          cardView.setPadding(
            cardInnerPadEnd.toInt(),
            if(gridIndex != 1) cardPadTop.toInt() else 0,
            cardInnerPadStart.toInt(),
            cardInnerPadBottom.toInt()
          )
          // Example: with gridCount 4, index 3 gives 4 >= 4 and gets card_border_bottom_left,
          // while index 1 gives 2 < 4 and gets card_border_left.
          if(gridIndex + 1 >= gridCount) {
            cardView.setBackgroundResource(R.drawable.card_border_bottom_left)
          } else cardView.setBackgroundResource(R.drawable.card_border_left)
        }
      }
    }
  }

  /**
   * Opens the product screen at the photo index; the photo adapter's tap callback calls it.
   */
  fun openProduct(index: Int) {
    if(QrActivator.buildType == BuildType.RELEASE) {
      // The event is sent only in release builds, and only when product, profile, email and
      // product name are all present. If any is missing, reporting is skipped but the screen still
      // opens.
      item?.let { i ->
        val product = i.productData ?: return@let
        val profile = i.profileData ?: return@let
        val email = profile.email ?: return@let
        val productName = product.name ?: return@let
        val params = mapOf(
          "info_profile" to email,
          "info_product" to productName,
          "Device_ID" to container.context.getAppDeviceId(),
        )
        "touch_product_profile".reportEvent(params)
      }
    }
    val intent = Intent()
    val context = itemView.context
    val activity = context as? Activity
    intent.setClass(container.context, ProductActivity::class.java)
    // The product travels as a JSON string under "productData"; a null product puts a null extra.
    val productJson = item?.productData?.let { JsonHolder.json.encodeToString(ProductData.serializer(), it) }
    intent.putExtra("productData", productJson)
    intent.putExtra("profileData", item?.profileData?.toJsonString())
    // "i" carries the tapped photo's index.
    intent.putExtra("i", index)
    // makeSceneTransitionAnimation pairs shared elements by name, so the card and the call must
    // use the same name "a".
    container.transitionName = "a"
    val options = ActivityOptions.makeSceneTransitionAnimation(activity, container, "a")
    // Any exception from starting the activity ends in a long localized toast instead of a crash.
    try {
      context.startActivity(intent, options.toBundle())
    } catch(e: Exception) {
      Toast.makeText(
        context,
        getLocalizedString("ActivityNotFoundException"),
        Toast.LENGTH_LONG
      ).show()
    }
  }

  /**
   * Selects the tab matching the pager's current page, so the indicator follows swipes.
   */
  class TabSyncPageCallback(private val tabs: TabLayout): ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
      tabs.selectTab(tabs.getTabAt(position), true)
    }
  }

  object PriceBinder {
    fun bindPrice(view: TextView, i: ProductData?) {
      // The label gets text only for an active discount; otherwise the text is null, which hides
      // the label and its plus sign.
      view.text = if(i?.isDiscountActive() == true) {
        val price = i.price?.ifEmpty { "" } ?: ""
        val currency = i.currency ?: ""
        val from = i.isPriceFrom?.let { it > 0 } ?: false
        // Example: with price "1990.00" and isPriceFrom 1, the localized "from" text and "1990" go
        // into the template, since the ".00" suffix is dropped. trim then removes spaces left
        // where a placeholder became empty.
        val layout = getLocalizedString("price_layout")
          .replace("{from}", if(from) getLocalizedString("from") else "")
          .replace("{price}", price.removeSuffix(".00"))
        // The currency is shown only together with a price
        layout.replace("{currency}", if(price.isNotEmpty()) currency else "").trim(' ')
      } else null
      // The sibling view R.id.plus in the same parent follows the label's visibility.
      view.visibility = if (view.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
      (view.parent as? ViewGroup)?.findViewById<View?>(R.id.plus)?.visibility = if (view.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
    }
  }
}
