/*
 * Starts checkAppVersion on the activity, passing a StartupFlowAction bound to the same activity.
 */
package ru.talvomex.mmrs

internal class RequestStartupPermissionsAction(
    private val activity: EntryPointActivity
) : Function0<Unit> {

    override fun invoke() {
        activity.checkAppVersion(StartupFlowAction(activity))
    }
}
