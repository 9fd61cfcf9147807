/*
 * Loads more profile pages when the list stops scrolling at an edge. At the bottom it requests the
 * page after the newest held response, and at the top the page before the oldest one. It records
 * the direction in pageIndex first.
 */
package app.profile.ui

import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.profiles.ProfilesActivity

class ProfilesScrollListener(private val activity: ProfilesActivity) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, state: Int) {
        // State 0 is idle, and pageIndex 0 means no page request is in flight, so a pending load
        // blocks new ones.
        if (
            activity.pageIndex == 0 &&
            state == 0 &&
            recyclerView.adapter is ProfilesAdapter
        ) {
            val me = recyclerView.adapter as ProfilesAdapter
            val c1 = recyclerView.canScrollVertically(-1)
            val c2 = recyclerView.canScrollVertically(1)
            val snapshot = me.recent

            when {
                // A list too short to scroll can move in neither direction and matches neither
                // branch.
                !c2 && c1 -> {
                    val last = snapshot.lastOrNull() ?: return
                    val page = (last.page ?: 0) + 1

                    // With page 2, perPage 20 and pageTotal 60, page 3 is requested because 60 ≤
                    // 60; with pageTotal 50 nothing is requested.
                    if ((last.perPage ?: 1) * page <= (last.pageTotal ?: 0)) {
                        activity.pageIndex = 1
                        activity.profilesAPI.run(null, "page=$page")
                    }
                }
                !c1 && c2 -> {
                    val first = snapshot.firstOrNull() ?: return
                    val page = (first.page ?: 0) - 1

                    // An oldest held page of 0 gives -1, so nothing is requested.
                    if (page >= 0) {
                        activity.pageIndex = -1
                        activity.profilesAPI.run(null, "page=$page")
                    }
                }
            }
        }
    }
}
