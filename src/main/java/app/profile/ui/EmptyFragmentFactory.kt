/*
 * Function object whose invocation does nothing at all.
 */
package app.profile.ui

internal object EmptyFragmentFactory : () -> Unit {

    override fun invoke() { /* nothing */ }
}
