package views

import androidx.lifecycle.Observer
import app.clicks.PhotographerStateObserver
import ru.talvomex.katalog.photographers.PhotographersActivity

/**
 * kind 0: the report form's cancel closes it; 1: a modal appears, blur the catalog behind it.
 */
class PhotographersActionHandler(private val activity: PhotographersActivity, private val kind: Int) : Observer<Any> {
    override fun onChanged(value: Any) {
        when (kind) {
            0 -> PhotographerStateObserver(1, activity).onChanged(value)
            else -> activity.animateBlur()
        }
    }
}
