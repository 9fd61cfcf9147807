/*
 * Function object that opens the stored link with the stored context each time it is invoked.
 */
package app.clicks

import android.content.Context
import ru.talvomex.mmrs.openLink

class OpenLinkAction(private val context: Context, private val link: String) : () -> Unit {
    override fun invoke() {
        val url = link
        url.openLink(context)
    }
}
