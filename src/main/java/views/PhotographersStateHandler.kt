package views

import androidx.lifecycle.Observer
import app.clicks.PhotographerStateObserver
import ru.talvomex.katalog.photographers.PhotographersActivity

/**
 * kind 0 closes the ticket form, kind 1 the report form.
 */
class PhotographersStateHandler(private val kind: Int, private val activity: PhotographersActivity) : Observer<Any> {
    override fun onChanged(value: Any) {
        PhotographerStateObserver(kind, activity).onChanged(value)
    }
}
