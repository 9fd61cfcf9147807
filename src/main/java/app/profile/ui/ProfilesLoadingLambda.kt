/*
 * Handles a profiles response for ProfilesActivity. While bit 0 of internalStatus is clear, it
 * shows the loading spinner that matches the paging direction stored in pageIndex. Once the bit is
 * set, it hides that spinner, resets pageIndex to 0 and passes the response to showProfile.
 */
package app.profile.ui

import android.view.View
import android.widget.ProgressBar
import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.ProfilesActivity

class ProfilesLoadingLambda(private val activity : ProfilesActivity) : (Any?) -> Any {
    override fun invoke(o: Any?): Any {
        val n = o as ProfileDataResponse

        // A null status counts as 0; a status of 3 has bit 0 set and takes the finishing branch,
        // while a pageIndex of 0 toggles no spinner in either branch.
        if ((n.internalStatus ?: 0) and 1 == 0) {
            if (activity.pageIndex < 0) {
                activity.findViewById<ProgressBar>(R.id.previous_loading)?.let { b -> b.visibility = View.VISIBLE }
            } else if (activity.pageIndex > 0) {
                activity.findViewById<ProgressBar>(R.id.next_loading)?.let { b -> b.visibility = View.VISIBLE }
            }
        } else {
            if (activity.pageIndex < 0) {
                activity.findViewById<ProgressBar>(R.id.previous_loading)?.let { b -> b.visibility = View.GONE }
            } else if (activity.pageIndex > 0) {
                activity.findViewById<ProgressBar>(R.id.next_loading)?.let { b -> b.visibility = View.GONE }
            }

            // Returning pageIndex to 0 lets ProfilesScrollListener request another page.
            activity.pageIndex = 0
            activity.showProfile(n)
        }

        return Unit
    }
}
