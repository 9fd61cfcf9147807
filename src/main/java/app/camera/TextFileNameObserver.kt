package app.camera

import androidx.lifecycle.Observer
import app.activation.ValueHolder

class TextFileNameObserver() : Observer<Any> {
    override fun onChanged(t: Any) {
        @Suppress("UNCHECKED_CAST")
        val holder = if(t is ValueHolder<*>) t as? ValueHolder<String> else null
        holder?.let {
            val currentValue = it.value as? String
            currentValue?.let { holder.value = "$currentValue.txt" }
        }
    }
}
