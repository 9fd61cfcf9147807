/*
 * Binds a profile's media carousel, which is a ViewPager2 of photo and video pages with a
 * TabLayout acting as the page indicator. bind fills the pager from the profile's media and builds
 * one tab per page. It wires two listeners so that tab taps move the pager and page changes select
 * the matching tab. When the pager comes to rest, the page callback plays the visible page's
 * player, pauses the others and, in release builds, reports a swipe event. Listeners from the
 * previous bind are removed before new ones are added.
 */
package ru.talvomex.mmrs.profiles

import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.MarginPageTransformer
import androidx.viewpager2.widget.ViewPager2
import app.activation.BuildType
import app.profile.ui.BaseProfileHolder
import app.profile.ui.ViewActionRunnable
import app.profiles.ProfileAdapterItem
import com.google.android.material.tabs.TabLayout
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.reportEvent

/**
 * View Holder for Media Section (Carousel with Tabs).
 * Handles:
 * - Binding ProfileAdapterItem with carousel data
 * - Binding photo/video items to carousel sections
 * - Handling carousel visibility based on data availability
 */
class PhotoCarouselViewHolder(view: View) : BaseProfileHolder(view) {

  companion object {
    private const val DEFAULT_INDEX = 0
  }

  lateinit var container: ViewGroup
  /**
   * boundId and boundHash hold the last bound profile id and cities text, and bind skips all work
   * while both still match.
   */
  var boundId: Int = 0
  var boundHash: String? = null
  private var tabListener: TabLayout.OnTabSelectedListener? = null
  private var pageCallback: ViewPager2.OnPageChangeCallback? = null

  override fun bind(item: ProfileAdapterItem?) {
    val p = item?.profileData
    // A missing profile maps to id -1 and an empty hash, so a null item still counts as a change
    // after a real profile was bound.
    val branchId = p?.profileId ?: -1
    val hash = p?.citiesText ?: ""
    val diff = if(branchId == boundId && boundHash == hash) {
      "proceed: No"
    } else "proceed: Yes"
    Log.w("loadingPhotos", "$this id: $branchId <- ($boundId), hash: $hash <- ($boundHash) $diff")
    // Rebinding the same profile with the same text returns here, which leaves the current page
    // and any playing media untouched.
    if(branchId == boundId && boundHash == hash) return

    boundHash = hash
    boundId = branchId
    this.item = item
    if(!expanded) expanded = true
    val vp: ViewPager2? = container.findViewById(R.id.PhotoCarousel)
    // total is the page count; it stays 0 when the pager view is absent or the media is empty, and
    // empty media also hides the pager.
    val total = vp?.let {
      val mediaEmpty = p?.isMediaEmpty ?: true
      vp.visibility = if (!mediaEmpty) View.VISIBLE else View.GONE
      if(mediaEmpty) return@let 0
      // Keeps up to three pages on each side laid out, so the neighbouring pages exist for the
      // peek margin and for the play/pause loop in the callback.
      vp.offscreenPageLimit = 3
      val nextItemVisibleAmount = container.context.resources.getDimension(R.dimen.next_item_photo_peek)
      vp.setPageTransformer(MarginPageTransformer(nextItemVisibleAmount.toInt()))
      val contents: List<ProductCarouselAdapter.ItemData> = p?.media?.toPhotoAdapterItems() ?: emptyList()
      vp.adapter = ProductCarouselAdapter(contents, R.layout.item_profile_image)
      val count = contents.size
      vp.post(ViewActionRunnable(vp, 0))
      count
    } ?: 0

    val tabs = container.findViewById<TabLayout?>(R.id.tabs)
    tabs?.let {
      it.removeAllTabs()
      // After removeAllTabs, tabCount is 0, so this adds one tab per page, and only when there are
      // at least two pages; a single page shows no tabs.
      if(total > 1) for(i in it.tabCount until total) it.addTab(it.newTab())
      tabListener?.let { l -> it.removeOnTabSelectedListener(l) }
      tabListener = TabSyncListener(vp).also { l -> it.addOnTabSelectedListener(l) }
      // The old callback must be unregistered first, or every rebind would stack another callback
      // on the same pager.
      pageCallback?.let { c -> vp?.unregisterOnPageChangeCallback(c) }
      pageCallback = CarouselPageCallback(tabs = it, pager = vp, holder = this).also { c -> vp?.registerOnPageChangeCallback(c) }
    }
  }

  class TabSyncListener(private val pager: ViewPager2?): TabLayout.OnTabSelectedListener {
    override fun onTabSelected(tab: TabLayout.Tab?) {
      if(tab == null) return
      pager?.setCurrentItem(tab.position, true)
    }
    override fun onTabReselected(tab: TabLayout.Tab?) { }
    override fun onTabUnselected(tab: TabLayout.Tab?) { }
  }

  /**
   * Keeps the tabs in step with the pager and drives media playback once a swipe settles.
   */
  class CarouselPageCallback(
    private val tabs: TabLayout,
    private val pager: ViewPager2?,
    private val holder: PhotoCarouselViewHolder
  ): ViewPager2.OnPageChangeCallback() {

    /** Scroll `state` values:
     * SCROLL_STATE_IDLE = 0
     * SCROLL_STATE_DRAGGING = 1
     * SCROLL_STATE_SETTLING = 2
     */
    override fun onPageScrollStateChanged(state: Int) {
      val currentItem = pager?.currentItem ?: DEFAULT_INDEX
      Log.w("CameraAR-pipvh", "onPageScrollStateChanged($state, page: $currentItem)")
      // The work runs only on SCROLL_STATE_IDLE, once per finished swipe, and not on every drag
      // frame.
      if(state == ViewPager2.SCROLL_STATE_IDLE) {
        if(QrActivator.buildType == BuildType.RELEASE) {
          val email = holder.item?.profileData?.email ?: ""
          val deviceId = holder.itemView.context.getAppDeviceId()
          val params = mapOf(
            "info_profile" to email,
            "Device_ID" to deviceId,
          )
          "swipe_carousel_photo_profile".reportEvent(params)
        }
        // ViewPager2 hosts its pages in an internal RecyclerView, which is its first child. Pages
        // that are not laid out give no view holder and are skipped. Example: with 5 pages and
        // currentItem 2, the holder at position 2 plays and the bound holders at 0, 1, 3 and 4
        // pause.
        pager
          ?.getChildAt(0)
          ?.let { it as? RecyclerView }
          ?.let { recycler ->
            val itemsCount = recycler.adapter?.itemCount ?: 0
            for(i in 0 until itemsCount) {
              val holder = recycler.findViewHolderForAdapterPosition(i) as? PhotoViewHolder ?: continue
              if(i == currentItem) {
                holder.player?.play()
              } else holder.player?.pause()
            }
          }
      }
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }

    override fun onPageSelected(position: Int) {
      // Selecting the tab also fires TabSyncListener, which asks the pager for the page it already
      // shows.
      tabs.selectTab(tabs.getTabAt(position), true)
    }
  }
}
