package activity.theme

/**
 * Условие по умолчанию: отрисовка формы не откладывается.
 */
class DefaultReadiness(val kind: Int) : ReadinessCondition {
    override fun isReady(): Boolean = false
}
