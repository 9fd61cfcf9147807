/*
 * Fallback analytics implementation that only logs its hooks and passes a launch intent's data
 * string on to deep-link handling. A deep link whose company id read from the QR is positive is
 * queued in the activator's pending and skipped collections, locked in that nesting order. The
 * current activity's activator pops it at once only if it is not processing a QR and its host is
 * ready for UI; otherwise the link stays queued.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.util.Log

/**
 * Fallback used when MetricaImpl can't be created: logs, and handles deep links of launch intents.
 */
open class MetricaDefault : Metrica() {

    override fun initOnce () {
        Log.w("CameraAR-mtrc", "Metrica.initOnce() default stub")
    }

    override fun handlePayload(activity: Activity?, intent: Intent) {
        Log.w("CameraAR-mtrc", "MetricaDefault.handlePayload() (\n$intent)\naction: ${intent.action ?: "\"\""}\ndataString: ${intent.dataString ?: "\"\""}\nextras: ${intent.extras ?: "\"\""}")
        // Intents with no data string never reach deep-link handling.
        intent.dataString?.also { handleDeepLink(it) }
    }

    override fun processPushIntents() {
        Log.w("CameraAR-mtrc", "Metrica.processPushIntents() default stub")
    }

    open fun receiveAttribution(attr: Map<*, *>?) {
    }

    companion object {
        fun handleDeepLink(deepLink: String) {
            Log.w("CameraAR-mtrc", "receiveDeepLink (\"$deepLink\") CompanyIdFromQR: ${deepLink.readCompanyIdFromQR()}")
            if (deepLink.readCompanyIdFromQR() > 0) {
                synchronized(QrActivator.pendingRemoteQRs) {
                    QrActivator.pendingRemoteQRs.add(deepLink)
                    synchronized(QrActivator.skippedQRs) {
                        QrActivator.skippedQRs.add(deepLink)
                    }
                }

                // With no current activity, curAct is null, the casts yield null and the link just
                // waits in the queue.
                MyApp.currentActivity?.get().let { curAct ->
                    val qrActivator = (curAct as? QrActivator.ActivityHost)?.getActivator()
                    if (qrActivator != null && !qrActivator.isQrProcessing && (curAct as? QrActivator.ActivityHost)?.isReadyForUi() == true) {
                        Log.w("CameraAR-mtrc", "opening $deepLink")
                        qrActivator.popPendingQR(null)
                    } else {
                        Log.w("CameraAR-mtrc", "opening \"$deepLink\" wait until (qrProcessing == false), now qrActivator: $qrActivator, qrProcessing: ${qrActivator?.isQrProcessing}")
                    }
                }
            }
        }
    }

}
