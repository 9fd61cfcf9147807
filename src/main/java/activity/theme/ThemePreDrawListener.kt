package activity.theme

import android.view.View
import android.view.ViewTreeObserver

/**
 * Откладывает отрисовку формы, пока условие готовности велит ждать, затем снимает себя.
 */
class ThemePreDrawListener(
    private val host: ActivityThemeApplier,
    /**
     * Вью, на котором будет устанавливаться слушатель готовности формы.
     */
    private val view: View
) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Returning false cancels this drawing pass, and the check repeats on the next pre-draw pass.
     */
    override fun onPreDraw(): Boolean {
        val applier = host
        if (applier.readiness.isReady())
            return false

        // Once the condition releases the form, the listener removes itself so later frames are
        // not checked.
        view.viewTreeObserver.removeOnPreDrawListener(this)

        return true
    }
}
