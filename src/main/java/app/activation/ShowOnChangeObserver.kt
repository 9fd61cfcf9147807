/*
 * Observer that tells the owner to complete the QR flow with true whenever any value is emitted.
 */
package app.activation

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.QrActivator

class ShowOnChangeObserver(private val owner: QrActivator) : Observer<Any> {
    override fun onChanged(value: Any) { owner.completeQR(true) }
}
