/*
 * A singleton no-argument function with no effect that returns Unit, for callbacks typed () ->
 * Any.
 */
package app.profile.ui

object ReturnUnitLambda : () -> Any {
    override fun invoke(): Any {
        return Unit
    }
}
