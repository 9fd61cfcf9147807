package activity.theme

import android.app.Activity
import android.content.res.Resources
import android.util.TypedValue
import android.view.View

/**
 * Позволяет задать тему в форме и отложить отрисовку формы до готовности элементов.
 *
 * @param activity Текущая активность.
 */
open class ActivityThemeApplier(
    val activity: Activity
) {
    /**
     * Условие готовности формы.
     */
    var readiness: ReadinessCondition = DefaultReadiness(0)

    /**
     * Применяет тему.
     */
    open fun applyTheme() {
        // The same typedValue is overwritten by each resolveAttribute call and then handed on to
        // applyThemeFromAttribute.
        val typedValue = TypedValue()
        val theme = activity.theme

        // Атрибуты темы заданы числовыми идентификаторами ресурсов.
        theme.resolveAttribute(
            2130969840,
            typedValue,
            true
        )

        // The drawable is loaded only when the attribute resolves.
        if (theme.resolveAttribute(2130969838, typedValue, true)) {
            theme.getDrawable(typedValue.resourceId)
        }

        theme.resolveAttribute(2130969568, typedValue, true)

        applyThemeFromAttribute(theme, typedValue)
    }

    /**
     * Задаёт условие готовности и вешает на корневой вью слушатель, который держит отрисовку до готовности формы.
     */
    open fun setReadyCallback(
        readiness: ReadinessCondition
    ) {
        // The condition is stored before the listener is added, so the first pre-draw pass already
        // uses it.
        this.readiness = readiness
        val view: View =
            activity.findViewById(android.R.id.content)
        // Each call adds another listener to the content view.
        view.viewTreeObserver.addOnPreDrawListener(
            ThemePreDrawListener(this, view)
        )
    }

    /**
     * Выбор стилевой темы.
     */
    fun applyThemeFromAttribute(theme: Resources.Theme, typedValue: TypedValue) {
        // Nothing changes when the attribute is absent or resolves to resource id 0.
        if(theme.resolveAttribute(2130969465, typedValue, true)) {
            val themeId: Int = typedValue.resourceId
            if(themeId != 0) {
                // Activity.setTheme only affects views inflated after this call.
                activity.setTheme(themeId)
            }
        }
    }
}
