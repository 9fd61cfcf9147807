/*
 * Watches touches on a RecyclerView and reports a click with code 0 on the holder's current item
 * when a finger lifts over empty space while the list is idle.
 */
package app.profile.ui

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.profiles.ProfilesItemViewHolder

internal class ProfileTouchListener(
    private val profile: ProfilesItemViewHolder,
) : RecyclerView.SimpleOnItemTouchListener() {

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        // Requiring SCROLL_STATE_IDLE keeps the lift at the end of a fling or drag from counting
        // as a click.
        if (e.actionMasked == MotionEvent.ACTION_UP &&
                rv.scrollState == RecyclerView.SCROLL_STATE_IDLE) {
            val touchX = e.x
            val touchY = e.y
            val entryView = rv.findChildViewUnder(touchX, touchY)
            // Only a lift where no child lies under the point counts; lifts over a row are left to
            // that row.
            if (entryView == null) {
                profile.onItemClick(profile.currentItem, 0)
            }
        }
        // Returning false never intercepts, so the RecyclerView and its children still handle
        // every touch.
        return false
    }
}
