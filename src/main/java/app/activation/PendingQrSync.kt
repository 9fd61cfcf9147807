/*
 * Action that finds an order id present now but absent from the owner's cached snapshot. It saves
 * that id as the pending QR, flags it for sync, refreshes the catalog icon and clears the
 * snapshot.
 */
package app.activation

import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getOrderIds
import ru.talvomex.mmrs.saveStringPrefAndCookie
import ru.talvomex.mmrs.saveBoolVar
import ru.talvomex.mmrs.configureCatalogIcon

class PendingQrSync(private val owner: QrActivator) : () -> Unit {
    override fun invoke() {
        val activity = owner.activity ?: return
        // Without a cached snapshot, the current ids are compared with themselves, so no new id is
        // found.
        val knownIds = owner.cachedFileNames ?: getOrderIds(activity)
        // первый идентификатор, которого ещё не было среди известных
        val newIds = getOrderIds(activity).toMutableSet()
        newIds.removeAll(knownIds)
        val newQr = if (newIds.isEmpty()) "" else newIds.first()
        if(newQr.isNotEmpty()) {
            saveStringPrefAndCookie(AppConstants.PREF_SAVED_QR, newQr, false)
            AppConstants.PREF_QR_PENDING_SYNC.saveBoolVar(true)
            activity.configureCatalogIcon()
            owner.cachedFileNames = null
        }
    }
}
