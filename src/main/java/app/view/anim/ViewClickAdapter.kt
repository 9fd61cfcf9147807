/*
 * Adapts a View action to an (Any) -> Unit by casting its argument to View.
 */
package app.view.anim

import android.view.View

class ViewClickAdapter(
    private val action: (View) -> Unit
): (Any) -> Unit {
    override fun invoke(view: Any) {
        action.invoke(view as View)
    }
}
