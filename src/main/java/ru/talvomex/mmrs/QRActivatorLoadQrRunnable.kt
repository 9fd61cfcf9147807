/*
 * Runs when a QR load finishes. It dismisses the activator's progress bar, announces the model and
 * path about to be activated, and records the session id as activated. It then pops the pending
 * QR, either at once or after a success alert. The will-activate signal and the activated-list
 * update always happen before any pop. A realtime tracking listener can claim the activation
 * through the shared token, and the alert is then skipped.
 */
package ru.talvomex.mmrs

import android.util.Log

import kotlin.jvm.internal.Ref

import ru.talvomex.mmrs.api.IndexModel

class QRActivatorLoadQrRunnable(
    private val activator: QRActivator,
    private val indexModel: Ref.ObjectRef<IndexModel?>,
    private val atPath: String,
    private val session: QRActivatorSession
)  : Runnable {

    override fun run() {
        // Without an activity nothing runs: no dismiss, no signal, no pop.
        val activity = activator.GetActivity() ?: return

        activator.customProgressBar?.dismiss()
        SIGNAL_ON_WILL_ACTIVATE_QR.setValue(
            mapOf(KEY_MODEL to indexModel.element,
                KEY_PATH to atPath)
        )
        // The contains check keeps activatedQRs free of duplicate ids when the same session loads
        // again.
        if (activator.activatedQRs.contains(session.idInt) == false) {
            activator.activatedQRs.add(session.idInt)
        }

        Log.w(QRActivator.TAG,"QRActivator loadQR session: $session")
        if (session.isRealtimeQR && session.isDownloading) {
            QRActivator.ACTIVATION_COMPLETE_AFTER_DOWNLOAD_EVENT.postValue()
        }

        // A listener sets the token to true when realtime tracking handles the activation itself;
        // in that case the QR is popped without showing the success alert
        val isRealtimeTrackingForegroundIsEnabled = AnyToken(false)
        SIGNAL_REALTIME_TRACKING_SOMEONE_GET.setValue(isRealtimeTrackingForegroundIsEnabled)
        if (isRealtimeTrackingForegroundIsEnabled.value == true) {
            activator.popPendingQR(session.qr)

            return
        }

        // Non-realtime sessions, and realtime ones forced offline, pop with no alert.
        if (!(session.isRealtimeQR) || session.forceOfflineActivation) {
            activator.popPendingQR(session.qr)
        } else {
            val alertController = AlertController(activity)
            // The pop runs in the alert's completion callback; if this call returns null, the
            // elvis branch pops at once so the QR is not left pending.
            alertController.displayCustomSuccessAlert(R.string.photo_activated,
                activity.getString(R.string.photo_activated),
                false, 2.0) {
                activator.popPendingQR(session.qr)
            } ?: activator.popPendingQR(session.qr)
        }
    }
}
