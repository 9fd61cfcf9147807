package app.camera3

import android.content.Context
import ru.talvomex.mmrs.ensureHttp
import ru.talvomex.mmrs.openLink

class OpenLinkAction(private val renderer: ZodiakRenderer, private val context: Context)
    : () -> Unit? {
    /**
     * Returns null when there is no link info or site; otherwise the site goes through
     * `ensureHttp` first.
     */
    override fun invoke(): Unit?
    {
        return renderer.data.holder.linkInfo?.site?.ensureHttp()?.let {
            openLink(context, it)
        }
    }
}
