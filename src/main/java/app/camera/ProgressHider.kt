/*
 * Hides the progress bar when run, unless visible is true.
 */
package app.camera

import android.view.View
import android.widget.ProgressBar

class ProgressHider(val visible: Boolean, val progressBar: ProgressBar): Runnable{
    override fun run() {
        if(!visible) progressBar.visibility = View.GONE
    }
}
