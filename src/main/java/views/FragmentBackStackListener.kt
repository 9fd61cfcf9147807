package views

import android.view.View
import androidx.fragment.app.FragmentManager
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.mmrs.R

/**
 * When the last form leaves the back stack, the blur over the catalog is hidden.
 */
class FragmentBackStackListener(private val activity: PhotographersActivity) : FragmentManager.OnBackStackChangedListener {
    override fun onBackStackChanged() {
        if (activity.supportFragmentManager.backStackEntryCount == 0) {
            activity.findViewById<View>(R.id.photographers_blurView)?.visibility = View.GONE
        }
    }
}
