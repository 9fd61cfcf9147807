package activity.theme

/**
 * Условие готовности к использованию изменений.
 */
fun interface ReadinessCondition {
    /**
     * Пока возвращает истину, отрисовка формы откладывается.
     */
    fun isReady(): Boolean
}
