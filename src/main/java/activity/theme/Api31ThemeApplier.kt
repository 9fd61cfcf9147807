package activity.theme

import android.app.Activity
import android.util.TypedValue

/**
 * Тема формы на Android 12 (API 31) и новее: окно-заставку рисует сама система, поэтому
 * применяется только тема, заданная для формы после заставки. Отложенная отрисовка работает так же,
 * как в ActivityThemeApplier.
 */
class Api31ThemeApplier(activity: Activity) : ActivityThemeApplier(activity) {
    override fun applyTheme() {
        applyThemeFromAttribute(activity.theme, TypedValue())
    }
}
