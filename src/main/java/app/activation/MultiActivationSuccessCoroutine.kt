/*
 * Suspend lambda that ignores its coroutine scope and passes the stored session to the owner's
 * activate2.
 */
package app.activation

import kotlinx.coroutines.CoroutineScope
import ru.talvomex.mmrs.QrActivator

class MultiActivationSuccessCoroutine (
    val owner: QrActivator, val session: QRActivatorSession
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) { owner.activate2(session) }
}
