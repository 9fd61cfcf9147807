package views

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import ru.talvomex.katalog.photographers.PhotographersActivity

/**
 * A pull on the list or the web view loads the photographers again.
 */
class PhotographersRefreshListener(private val activity: PhotographersActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        activity.loadPhotographers()
    }
}
