/*
 * On click, opens the localized photographer catalog URL with the activity as context; the clicked
 * view itself is not used.
 */
package app.clicks

import android.view.View
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.openLink

class PhotographerUrlClickListener(private val activity: PhotographersActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        getLocalizedString("photographer_url_catalog").openLink(activity)
    }
}
