package activity.theme

import android.view.View
import android.view.ViewTreeObserver

/**
 * Follows the same rule as ThemePreDrawListener, reading the condition from the ActivityThemeApplier
 * it is given.
 */
class PreDrawWaitListener(
    private val host: ActivityThemeApplier,
    private val view: View
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (host.readiness.isReady())
            return false

        view.viewTreeObserver.removeOnPreDrawListener(this)

        return true
    }
}
