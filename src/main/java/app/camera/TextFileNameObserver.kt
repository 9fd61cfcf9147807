/*
 * When the event is a ValueHolder holding a String, appends ".txt" to that value in place; other
 * events are ignored.
 */
package app.camera

import androidx.lifecycle.Observer
import app.activation.ValueHolder

class TextFileNameObserver() : Observer<Any> {
    override fun onChanged(t: Any) {
        val holder = t as? ValueHolder
        holder?.let {
            val currentValue = it.value as? String
            currentValue?.let { holder.value = "$currentValue.txt" }
        }
    }
}
