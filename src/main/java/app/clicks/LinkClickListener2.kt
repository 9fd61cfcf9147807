package app.clicks

import android.view.View
import androidx.fragment.app.Fragment
import app.activation.AppConstants
import ru.talvomex.mmrs.openLink
import ru.talvomex.mmrs.reportEvent

/**
 * The rubric sheet's link button: reports the tap and opens the rubric's link, if it has one.
 */
class LinkClickListener2(private val link: String?, private val fragment: Fragment) : View.OnClickListener {
    override fun onClick(v: View?) {
        val url = link ?: return
        val context = fragment.context ?: return
        AppConstants.EVENT_LINK_CLICKED.reportEvent(mapOf("link" to url))
        url.openLink(context)
    }
}
