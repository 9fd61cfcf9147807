package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.util.Log

open class MetricaDefault {

    open fun initOnce2 () {
        Log.w("CameraAR-mtrc", "Metrica.initOnce() default stub")
    }

    open fun handlePayload(activity: Activity?, intent: Intent) {
        Log.w("CameraAR-mtrc", "MetricaDefault.handlePayload() (\n$intent)\naction: ${intent.action ?: "\"\""}\ndataString: ${intent.dataString ?: "\"\""}\nextras: ${intent.extras ?: "\"\""}")
        // Only the data URI reaches deep-link handling; an intent with no dataString is logged and
        // otherwise ignored.
        intent.dataString?.also { handleDeepLink(it) }
    }

    open fun processPushIntents() {
        Log.w("CameraAR-mtrc", "Metrica.processPushIntents() default stub")
    }

    open fun receiveAttribution(attr: Map<*, *>?) {
    }

    companion object {
        fun handleDeepLink(deepLink: String) {
            Log.w("CameraAR-mtrc", "receiveDeepLink (\"$deepLink\") CompanyIdFromQR: ${parseOrderIdFromPath(deepLink)}")
            // Links whose parsed order id is zero or negative are dropped without being queued.
            if (parseOrderIdFromPath(deepLink) > 0) {
                // Locks are taken as pendingRemoteQRs, then skippedQRs. Taking the same pair in
                // the opposite order elsewhere could deadlock.
                synchronized(QRActivator.pendingRemoteQRs) {
                    QRActivator.pendingRemoteQRs.add(deepLink)
                    synchronized(QRActivator.skippedQRs) {
                        QRActivator.skippedQRs.add(deepLink)
                    }
                }

                // curAct may be null. The safe casts then send it to the else branch, and the link
                // stays queued for a later popPendingQR.
                MyApp.currentActivity?.get().let { curAct ->
                    val qrActivator = (curAct as? QRActivator.ActivityHost)?.getActivator()
                    if (qrActivator != null && qrActivator.qrProcessing == false && (curAct as? QRActivator.ActivityHost)?.isReadyForUi() == true) {
                        Log.w("CameraAR-mtrc", "opening $deepLink")
                        qrActivator.popPendingQR(null)
                    } else {
                        Log.w("CameraAR-mtrc", "opening \"$deepLink\" wait until (qrProcessing == false), now qrActivator: $qrActivator, qrProcessing: ${qrActivator?.qrProcessing}")
                    }
                }
            }
        }
    }

}
