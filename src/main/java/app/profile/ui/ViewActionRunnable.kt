/*
 * Runs one deferred view change chosen by action: 0 moves a ViewPager2 to a stored position, 1
 * hides a ViewGroup, and any other value makes a TextView invisible.
 */
package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import ru.talvomex.mmrs.loadVar

class ViewActionRunnable(
    private val target: View?,
    private val action: Int
) : Runnable {
    override fun run() {
        // A null target is tolerated only in the TextView case; the other two casts throw on null.
        when (action) {
            0 -> {
                val pager = target as ViewPager2
                pager.setCurrentItem(0.loadVar("want_image_position"))
            }
            1 -> (target as ViewGroup).visibility = View.GONE
            else -> (target as TextView?)?.visibility = View.INVISIBLE
        }
    }
}
