/*
 * Builds the onboarding pages for a ViewPager2. Each position is its own view type, so the
 * position picks the layout, and only the second page gets extra binding. On that page a
 * PosterLayoutListener places the overlay texts over the poster. The adapter keeps the one view
 * and listener it attached, so rebinding that view adds nothing and binding another view moves the
 * listener to it.
 */
package app.onboarding

import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.R

class OnboardingAdapter(listData: ArrayList<Int>) : RecyclerView.Adapter<OnboardingViewHolder>() {
    private val pageIds: List<Int> = listData
    private var posterListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var posterView: View? = null
    override fun getItemCount(): Int {
        return pageIds.size
    }

    /**
     * viewType equals position; onCreateViewHolder maps 0 and 1 to their layouts and any other
     * value, such as 2 or 5, to page 3.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val resId = when (viewType) {
            0 -> R.layout.fragment_page_1
            1 -> R.layout.fragment_page_2
            else -> R.layout.fragment_page_3
        }
        return OnboardingViewHolder(inflater.inflate(resId, parent, false))
    }

    override fun onBindViewHolder(holder: OnboardingViewHolder, position: Int) {
        if (position == 1) {
            setupSlidePosterLayout(holder)
        }
    }

    private fun setupSlidePosterLayout(holder: OnboardingViewHolder) {
        val v = holder.itemView
        // A missing view or a drawable that isn't a BitmapDrawable ends setup with no listener
        // attached.
        val vText3: View = v.findViewById(R.id.text3) ?: return
        val vText4: View = v.findViewById(R.id.text4) ?: return
        val vText3Copy: View = v.findViewById(R.id.text3_copy) ?: return
        val vText4Copy: View = v.findViewById(R.id.text4_copy) ?: return
        val iv: ImageView = v.findViewById(R.id.image) ?: return
        val bitmap =
            (iv.drawable as? BitmapDrawable)?.bitmap ?: return

        // Overlay texts are positioned after layout, once the ImageView has its size
        if (posterView === v) return
        // Only one listener is kept: the one on the previously bound view is removed before a new
        // one is added.
        posterListener?.let { posterView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        val listener = PosterLayoutListener(
            bitmap, iv, vText3, vText3Copy, vText4, vText4Copy
        )
        // The listener stays registered and runs again on each global layout of the page.
        v.viewTreeObserver.addOnGlobalLayoutListener(listener)
        posterListener = listener
        posterView = v
    }
}
