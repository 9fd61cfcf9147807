package app.gallery.video

import app.pager.PagerView
import ru.talvomex.mmrs.gallery.GalleryItemViewPager

/**
 * Forwards each newly selected page to the pager, passing its current canPlayback flag.
 */
class GalleryPageListener(private val pager: GalleryItemViewPager) : PagerView.OnPageChangeListener {
    override fun onPageScrolled(offset: Float, position: Int) {}

    override fun onPageSelected(position: Int) {
        pager.selectPage(position, pager.canPlayback)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
