package views

import android.view.View
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.mmrs.R

/**
 * The overlay's button hides the web view overlay.
 */
class PhotographersClickListener(private val activity: PhotographersActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.findViewById<View>(R.id.pd_webview_overlay)?.visibility = View.GONE
    }
}
