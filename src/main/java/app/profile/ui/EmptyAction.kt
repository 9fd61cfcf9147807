package app.profile.ui

/**
 * Пустое действие `() -> Unit`; используется как обработчик по умолчанию,
 * например для кнопки OK в диалоге ошибки.
 */
class EmptyAction : () -> Unit {
    /**
     * Does nothing, so a dialog can close with no follow-up action.
     */
    override fun invoke() = Unit

    companion object {
        /** Общий экземпляр. */
        val EMPTY: EmptyAction = EmptyAction()
    }
}
