package ru.talvomex.mmrs

import app.activation.QrActivatorSession

/**
 * Pops the session's QR from the pending queue when invoked.
 */
class PopQrAction(
    private val owner: QrActivator,
    private val session: QrActivatorSession
): () -> Any {

    override operator fun invoke(): Any {
        val qr = session.qr
        owner.popPendingQR(qr)
        return Unit
    }
}
