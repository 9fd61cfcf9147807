/*
 * Forwards each ViewPager page selection to GalleryItemViewPager.onPageSelected along with the
 * pager's own canPlayback flag; scroll and scroll-state events do nothing.
 */
package app.gallery.video

import androidx.viewpager.widget.ViewPager
import ru.talvomex.mmrs.gallery.GalleryItemViewPager

class GalleryPageListener(private val pager: GalleryItemViewPager) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        pager.onPageSelected(position, pager.canPlayback)
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
