/*
 * Observer that accepts any value and ignores it.
 */
package app.clicks

import androidx.lifecycle.Observer

class NoOpObserver : Observer<Any> {
    override fun onChanged(data: Any) {
    }
}
