package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.util.Log

/**
 * Default implementation only logs; isAbstract stays true unless a subclass overrides it.
 */
open class Metrica {
    open fun initOnce () {
        Log.w(TAG, "Metrica.initOnce() default stub")
    }
    open fun processPushIntents() {
        Log.w(TAG, "Metrica.processPushIntents() default stub")
    }

    open fun handlePayload(intent: Intent, context: Activity?) {
        Log.w(TAG, "MetricaDefault.handlePayload() (\n$intent)\naction: ${intent.action ?: "\"\""}\ndataString: ${intent.dataString ?: "\"\""}\nextras: ${intent.extras ?: "\"\""}")
        // A deep link is passed on only when the data string is non-null.
        intent.dataString?.let(::receiveDeepLink)
    }
    open fun receiveDeepLink(value: String) {
        Log.w(TAG, "receiveDeepLink (\"$value\") CompanyIdFromQR: ${readCompanyIdFromQR(value)}")
        if (readCompanyIdFromQR(value) > 0) {
            // Locks nest remoteQRs then intentQRs; taking them in reverse order elsewhere risks
            // deadlock.
            synchronized(QRActivator.remoteQRs) {
                QRActivator.remoteQRs.add(value)
                synchronized(QRActivator.intentQRs) {
                    QRActivator.intentQRs.add(value)
                }
            }
            val activator = MyApp.currentActivity?.get() as? QRActivator.IGetQRActivator
            val qrActivator = activator?.GetQRActivator()
            // Opens immediately only when idle and activation is complete; otherwise the value
            // stays queued.
            if (qrActivator?.qrProcessing == false && activator?.isCompleteActivation == true) {
                Log.w(TAG, "opening $value")
                qrActivator.popPendingQR(null)
            } else {
                Log.w(TAG, "opening \"$value\" wait until (qrProcessing == false), now qrActivator: $qrActivator, qrProcessing: ${qrActivator?.qrProcessing}")
            }
        }
    }
    open val isAbstract: Boolean get() = true
    companion object {
        val TAG = "CameraAR-mtrc"
    }
}
