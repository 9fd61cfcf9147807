/*
 * An observer that ignores every change it receives.
 */
package app.gallery.video

import androidx.lifecycle.Observer

class EmptyObserver: Observer<Any> {
    override fun onChanged(o: Any) {
    }
}
