/*
 * Observer for the photographers activity that acts on any emitted value according to kind. Kind 0
 * closes the rubric order screen by removing its fragment, clearing the back stack and hiding the
 * keyboard. Any other kind opens the gallery activity by class name.
 */
package app.clicks

import android.content.Intent
import android.util.Log
import androidx.lifecycle.Observer
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.mmrs.FRAGMENT_CLEAR_BACK_STACK
import ru.talvomex.mmrs.hideKeyboard

class PhotographerNavObserver(private val activity: PhotographersActivity, private val kind: Int) : Observer<Any> {
    override fun onChanged(c: Any) {
        when (kind) {
            0 -> { // SIGNAL_ON_CLOSE_RUBRIC_ORDER
                    Log.w("CameraAR-phta", "SIGNAL_ON_CLOSE_RUBRIC_ORDER")
                    PhotographerFragmentHelper.removeFragment("TAG_RUBRIC_ORDER_FRAGMENT", activity)
                    activity.FRAGMENT_CLEAR_BACK_STACK()
                    activity.hideKeyboard()
            }
            else -> {
                val intentGallery = Intent()
                // The class is named by a string, so a missing class fails only when startActivity
                // runs.
                intentGallery.setClassName(activity, "ru.talvomex.mmrs.gallery.GalleryActivity")
                // SINGLE_TOP combined with CLEAR_TOP reuses a running gallery instance and
                // finishes the activities above it, instead of stacking a new copy.
                intentGallery.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity.startActivity(intentGallery)
            }
        }
    }
}
