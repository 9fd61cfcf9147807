package app.activation

/** Действие, которое ничего не делает */
object EmptyAction : () -> Unit { override fun invoke() = Unit }
