/*
 * On click, reports a link-clicked event carrying the link, then opens the link through
 * OpenLinkAction when the holder's cell belongs to a ComponentActivity.
 */
package app.clicks

import android.view.View
import androidx.activity.ComponentActivity
import app.activation.AppConstants
import ru.talvomex.mmrs.reportEventWithData

class LinkClickListener(private val owner: RubricPreviewHolder, private val link: String) : View.OnClickListener {
    public override fun onClick(v: View?) {
        val holder = owner
        val context = holder.cell.context
        context?.let {
            reportEventWithData(AppConstants.EVENT_LINK_CLICKED, mapOf("link" to link))
            (context as? ComponentActivity)?.let { activity -> OpenLinkAction(activity, link).invoke() }
        }
    }
}
