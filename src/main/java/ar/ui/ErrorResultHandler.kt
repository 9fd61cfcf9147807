/*
 * Handles an ErrorInfo result for ScannerFragment by first logging its message. If the fragment's
 * context is a FragmentActivity, it then queues HideViewRunnable2 on the UI thread, followed by a
 * SendEmailTask when the address passes isEmail.
 */
package ar.ui

import android.util.Log
import android.view.View
import androidx.fragment.app.FragmentActivity
import app.camera.HideViewRunnable2
import ar.model.ErrorInfo
import kotlin.jvm.internal.Lambda
import ru.talvomex.mmrs.isEmail

internal class ErrorResultHandler(
    private val fragment: ScannerFragment,
    private val container: View?
) : Lambda<Any>(1), (Any?) -> Any {

    override fun invoke(p1: Any?): Any {

        // Any other type, or null, throws here.
        val result = p1 as ErrorInfo

        result.message?.let {
            Log.e(ScannerFragment.TAG_ID, it)
        }

        val activity = fragment.context as? FragmentActivity
        if (activity != null) {
            activity.runOnUiThread(HideViewRunnable2(fragment, container, 1))

            val email = result.email
            if (email != null && email.isEmail()) {
                activity.runOnUiThread(SendEmailTask(email, fragment))
            }
        }

        return Unit
    }
}
