/*
 * Runs once a QR session's content has loaded. It closes the owner's progress dialog, clears the
 * current session, broadcasts the loaded model and path, and records the session id as activated.
 * It updates the saved order-id list, adding the QR in an instant app and removing it otherwise.
 * It then posts a completion event for downloading or already-activated sessions. Finally it pops
 * the pending QR, either directly or through a success alert run on the main thread. The handled
 * check reads a holder back right after setValue, so a listener's answer must be set during that
 * call.
 */
package app.activation

import android.app.Activity
import android.util.Log
import api.model.IndexModel
import ru.talvomex.mmrs.CaptureSuccessResultAction
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.ShowSuccessAlertAction
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getSavedOrderIds
import ru.talvomex.mmrs.PopQrAction
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.matches
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.runOnMainThreadBlocking
import ru.talvomex.mmrs.saveOrderIds
import ru.talvomex.mmrs.setValue
import kotlin.jvm.internal.Ref

class QrLoadTask(
    private val owner: QrActivator,
    private val session: QRActivatorSession,
    private val indexModel: IndexModel,
    private val atPath: String,
    private val context: Activity
) : Runnable {
    override fun run() {
        // The dialog is dismissed and both references are cleared before any event is sent.
        owner.customProgressBar?.dismiss()
        owner.customProgressBar = null
        owner.currentSession = null
        // This debug event, with type 3, is posted only for realtime QRs and only when
        // DEBUG_EVENTS is set.
        if (AppConstants.DEBUG_EVENTS && session.isRealtimeQr) {
            AppConstants.SIGNAL_DOWNLOAD_EVENT.postValue(
                mapOf<String, Any?>(
                    "idi" to session.idInt, "time" to System.currentTimeMillis(),
                    "type" to 3,
                    "descr" to "Downloading complete", "isStream" to indexModel.meta.isStream
                )
            )
        }
        AppConstants.SIGNAL_SEND_EVENT.setValue(
            mapOf<String, Any?>(
                AppConstants.MODEL_KEY to indexModel, AppConstants.PATH_KEY to atPath
            )
        )
        val activated = owner.activatedIds
        // The id is added only when absent, so activatedIds gets no duplicates from here.
        if (!activated.contains(session.idInt)) activated.add(session.idInt)
        if (context.isInstantApp) {
            // мгновенное приложение: запоминаем QR в сохранённом списке
            val qr = session.qr
            Log.w("CameraAR", "instantAppAddQR($qr)")
            // A missing saved list starts empty. The QR is added only when neither it nor any
            // entry for which matches(entry, qr) holds is present, and the list is saved either
            // way.
            val orderIds = getSavedOrderIds(context) ?: mutableListOf()
            if(!orderIds.contains(qr)) {
                if(orderIds.firstOrNull { matches(it, qr) } == null) orderIds.add(qr)
            }
            saveOrderIds(context, orderIds)
        } else {
            // убираем QR (или его частичное совпадение) из сохранённого списка
            val qr = session.qr
            Log.w("CameraAR", "instantAppRemoveQR($qr)")
            if(qr.isNotEmpty()) {
                val orderIds = getSavedOrderIds(context) ?: mutableListOf()
                // Empty entries are dropped, and the cleaned list is saved even when the QR is not
                // found.
                orderIds.removeAll { it.isEmpty() }
                // частичное совпадение: QR входит в строку и занимает больше 30% её длины
                val partialMatchIndex = orderIds.indexOfFirst { answer ->
                    answer.contains(qr) && ((qr.length.toFloat() / answer.length) * 100f) > 30f
                }
                if(partialMatchIndex >= 0) orderIds.removeAt(partialMatchIndex)
                else orderIds.remove(qr)
                saveOrderIds(context, orderIds)
            }
        }
        Log.w("CameraAR-qr", "QRActivator loadQR session: $session")
        // A downloading session posts the after-download event. Otherwise, a completed,
        // unverified, active session whose QR matches the stored activated-QRs string posts the
        // other completion event.
        if (session.isDownloading) QrActivator.ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT.postValue(session)
        else if (session.isCompleted && !session.isVerified && session.isActive && session.qr.isNotEmpty()
            && matches(AppConstants.PREF_ACTIVATED_QRS.loadStringVar(), session.qr)
        ) QrActivator.ACTIVATION_COMPLETE_OJIVAYKA_EVENT.postValue(session)
        val session2 = session
        // The modes "partial", "empty" and "mixed" take the first branch: activation data is
        // posted for realtime QRs and the QR is popped with no handled check and no dialog.
        val activationComplete = session2.activationMode == "partial" || session2.activationMode == "empty" || session2.activationMode == "mixed"
        val isRealtimeQr = session2.isRealtimeQr
        if (activationComplete) {
            if (session.isRealtimeQr) AppConstants.SIGNAL_ACTIVATION_DATA.postValue(
                mapOf(
                    "type" to session2.activationMode
                    , "id" to session.idInt
                )
            )
            owner.popPendingQR(session.qr)
        } else {
            // слушатель сигнала может сам обработать QR, выставив значение в true
            val handled = ValueHolder(false)
            AppConstants.SIGNAL_CHECK_QR_HANDLED.setValue(handled)
            // A listener that sets the holder to true takes over, and the QR is popped with no
            // dialog.
            if (handled.value == true) {
                owner.popPendingQR(session.qr)
            } else if (isRealtimeQr && !session2.forceOfflineActivation && session2.isOfflineAvailable != true) {
                val dialog = DialogManager(context)
                // The session becomes the dialog's listener, and PopQrAction is given to the alert
                // as its follow-up action.
                dialog.listener = session2
                val msg = getLocalizedString("photo_activated")
                val popAction = PopQrAction(owner, session2)
                // If this message id was already shown, the QR is popped without the dialog.
                if (!DialogManager.shownIds.contains(R.string.photo_activated)) {
                    val action = ShowSuccessAlertAction(msg, dialog, popAction)
                    val holder = Ref.ObjectRef<DialogManager.DialogHandle?>()
                    // The alert is run through runOnMainThreadBlocking with a holder for the
                    // resulting dialog handle.
                    runOnMainThreadBlocking(CaptureSuccessResultAction(holder, action))
                } else {
                    owner.popPendingQR(session.qr)
                }
            } else {
                owner.popPendingQR(session.qr)
            }
        }
    }
}
