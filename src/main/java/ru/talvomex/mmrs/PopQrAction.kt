/*
 * When called, pops the session's QR from the owner's pending queue through popPendingQR.
 */
package ru.talvomex.mmrs

import app.activation.QRActivatorSession

class PopQrAction(
    private val owner: QrActivator,
    private val session: QRActivatorSession
): () -> Unit {

    override operator fun invoke(): Unit {
        val qr = session.qr
        owner.popPendingQR(qr)
        return Unit
    }
}
