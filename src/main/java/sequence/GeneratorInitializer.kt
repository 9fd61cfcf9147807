/*
 * Adapts a no-argument initializer into a one-argument function that ignores its argument.
 */
package sequence

class GeneratorInitializer(private val initializer: () -> Any?) : (Any) -> Any? {
    override fun invoke(it: Any): Any? {
        return initializer.invoke()
    }
}
