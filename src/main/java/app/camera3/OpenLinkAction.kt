package app.camera3

import android.content.Context
import ru.talvomex.mmrs.httpFix
import ru.talvomex.mmrs.openLink

class OpenLinkAction(private val renderer: ZodiakRenderer, private val context: Context)
    : () -> Unit? {
    /**
     * Returns null when there is no link info or site; otherwise the site goes through
     * `httpFix` first.
     */
    override fun invoke(): Unit?
    {
        return renderer.data.company?.site?.httpFix()?.let {
            it.openLink(context)
        }
    }
}
