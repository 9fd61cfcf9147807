/*
 * Adapts a no-argument callback into a LocaleUpdate handler that ignores the update.
 */
package locale

class CallbackLambda : Function1<LocaleUpdate, Unit> {
    val callback: () -> Unit

    constructor(callback: () -> Unit){
        this.callback = callback
    }

    override operator fun invoke(update: LocaleUpdate): Unit = callback()
}
