/*
 * When run, sets the view INVISIBLE, keeping its layout space, but only if shouldHide is true.
 */
package app.camera

class HideViewRunnable(
    private val targetView: android.view.View,
    private val shouldHide: Boolean
) : Runnable {

    override fun run() {
        if (shouldHide) {
            targetView.visibility = android.view.View.INVISIBLE
        }
    }
}
