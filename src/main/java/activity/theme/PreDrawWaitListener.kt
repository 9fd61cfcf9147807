package activity.theme

import android.view.View
import android.view.ViewTreeObserver

/**
 * Follows the same rule as ThemePreDrawListener, but reads the condition from TokenData.
 */
class PreDrawWaitListener(
    private val host: TokenData,
    private val view: View
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (host.readiness.isReady())
            return false

        view.viewTreeObserver.removeOnPreDrawListener(this)

        return true
    }
}
