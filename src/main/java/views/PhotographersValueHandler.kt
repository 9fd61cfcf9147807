package views

import androidx.lifecycle.Observer
import app.clicks.PhotographerFragmentHelper
import app.clicks.PhotographerNavObserver
import ru.talvomex.katalog.photographers.PhotographersActivity

/**
 * kind 0: open the gallery; 1: close the rubric sheet; 2: close the ticket form after its success.
 */
class PhotographersValueHandler(private val activity: PhotographersActivity, private val kind: Int) : Observer<Any> {
    override fun onChanged(value: Any) {
        when (kind) {
            0 -> PhotographerNavObserver(activity, 1).onChanged(value)
            1 -> PhotographerFragmentHelper.removeFragment("TAG_RUBRIC_FRAGMENT", activity)
            else -> PhotographerNavObserver(activity, 0).onChanged(value)
        }
    }
}
