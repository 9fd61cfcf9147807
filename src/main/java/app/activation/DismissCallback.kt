/*
 * Runs the optional success action first, then tells the owner to complete the QR flow with false.
 */
package app.activation

import ru.talvomex.mmrs.QrActivator

class DismissCallback(private val onSuccess: (() -> Any)?, private val owner: QrActivator) : () -> Unit {
    override fun invoke() {
        onSuccess?.invoke()
        owner.completeQR(false)
    }
}
