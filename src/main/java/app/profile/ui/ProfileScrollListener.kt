/*
 * Scroll events from the profile list drive this listener. onScrollStateChanged acts only when
 * mode is 0 and scrolling has stopped. onScrolled sets modeSelector's visibility twice per call.
 * The second assignment, based on the first row of type 103, is the one that stays.
 */
package app.profile.ui

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfileAdapter

/**
 * Scroll-callback для `RecyclerView` профиля.
 *
 * `onScrolled(...)` переключает видимость `modeSelector`: сначала по
 * положению элемента на позиции 0, затем по положению первого элемента
 * с типом 103 и двух элементов перед ним.
 */
internal class ProfileScrollListener(
    private val activity: ProfileActivity,
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (activity.mode != 0) return
        if (newState != RecyclerView.SCROLL_STATE_IDLE) return

        recyclerView.canScrollVertically(-1)
        recyclerView.canScrollVertically(1)
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        Log.w("CameraAR-pa", "ProfileActivity.onScrolled(dy: $dy)")
        // Any other adapter type stops the callback before visibility is touched.
        val adapter = recyclerView.adapter as? ProfileAdapter ?: return

        adapter.getItemViewType(0)

        val firstVisibleView = recyclerView.layoutManager
            ?.findViewByPosition(0)
        // If position 0 is not laid out, y falls back to -1 and counts as above the top.
        val isHeaderTopVisible = (firstVisibleView?.y ?: -1f) < 0f
        activity.modeSelector.itemView.visibility =
            if (isHeaderTopVisible) View.VISIBLE else View.INVISIBLE

        // Позиция первого элемента с типом 103; если такого нет — 4.
        var labelItemIndex = 4
        // With no adapter or no items, the loop is skipped and index 4 is used.
        val total = recyclerView.adapter?.itemCount ?: 0
        for (i in 0 until total) {
            val viewType = recyclerView.adapter?.getItemViewType(i) ?: continue
            if (viewType == 103) {
                // For types 100, 101, 105, 102, 103 in that order, the index is 4, the same as the
                // default.
                labelItemIndex = i
                break
            }
        }

        val placeholderLabelTop = recyclerView.layoutManager
            ?.findViewByPosition(labelItemIndex)?.y ?: -1f

        // max(0, ...) keeps positions non-negative; with the 103 row at 0 or 1, position 0 is
        // checked more than once.
        val descriptionField = recyclerView.layoutManager
            ?.findViewByPosition(max(0, labelItemIndex - 1))
        // The two preceding rows are compared by their bottom edges, so each must be fully
        // scrolled out. The 103 row only needs its top above the list.
        val descriptionFieldTop = descriptionField?.bottom ?: -1

        val commentsField = recyclerView.layoutManager
            ?.findViewByPosition(max(0, labelItemIndex - 2))
        val commentsFieldTop = commentsField?.bottom ?: -1

        // Видим, только если все три элемента отсутствуют или ушли выше экрана.
        val isPlaceholderVisible = placeholderLabelTop < 0f &&
            commentsFieldTop < 0f &&
            descriptionFieldTop < 0f
        activity.modeSelector.itemView.visibility =
            if (isPlaceholderVisible) View.VISIBLE else View.INVISIBLE
    }
}
