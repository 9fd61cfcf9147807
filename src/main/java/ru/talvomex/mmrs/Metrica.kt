/*
 * Overridable hook class whose init and push methods only log a warning, while payload handling
 * passes an intent's data string on as a deep link. A deep link with a positive company id read
 * from its QR text is added to both QrActivator's pending and skipped collections. It is then
 * opened at once only when the current activity is a QrActivator.ActivityHost that is ready for UI
 * and whose activator is not processing a QR. Otherwise the link stays queued.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.util.Log

open class Metrica {
    open fun initOnce () {
        Log.w(TAG, "Metrica.initOnce() default stub")
    }
    open fun processPushIntents() {
        Log.w(TAG, "Metrica.processPushIntents() default stub")
    }

    /**
     * Logs the action, data string and extras, printing a pair of quotes for any that is null. A
     * non-null data string then goes to receiveDeepLink, and an intent without data does nothing
     * more.
     */
    open fun handlePayload(context: Activity?, intent: Intent) {
        Log.w(TAG, "MetricaDefault.handlePayload() (\n$intent)\naction: ${intent.action ?: "\"\""}\ndataString: ${intent.dataString ?: "\"\""}\nextras: ${intent.extras ?: "\"\""}")
        intent.dataString?.let(::receiveDeepLink)
    }
    open fun receiveDeepLink(value: String) {
        Log.w(TAG, "receiveDeepLink (\"$value\") CompanyIdFromQR: ${value.readCompanyIdFromQR()}")
        // Only links whose parsed company id is above zero are queued, so zero or negative ids are
        // just logged.
        if (value.readCompanyIdFromQR() > 0) {
            // Locks nest pendingRemoteQRs then skippedQRs; taking them in reverse order elsewhere risks
            // deadlock.
            synchronized(QrActivator.pendingRemoteQRs) {
                QrActivator.pendingRemoteQRs.add(value)
                synchronized(QrActivator.skippedQRs) {
                    QrActivator.skippedQRs.add(value)
                }
            }
            // The current activity comes from a weak reference, so if it is gone or is not an
            // ActivityHost, both values are null.
            val activator = MyApp.currentActivity?.get() as? QrActivator.ActivityHost
            val qrActivator = activator?.getActivator()
            // Comparing with false and true sends a null activator or host to the waiting branch
            // instead of throwing.
            if (qrActivator?.isQrProcessing == false && activator?.isReadyForUi() == true) {
                Log.w(TAG, "opening $value")
                qrActivator.popPendingQR(null)
            } else {
                Log.w(TAG, "opening \"$value\" wait until (qrProcessing == false), now qrActivator: $qrActivator, qrProcessing: ${qrActivator?.isQrProcessing}")
            }
        }
    }
    /**
     * The base class reports itself as abstract, and subclasses can override this to return false.
     */
    open val isAbstract: Boolean get() = true
    companion object {
        val TAG = "CameraAR-mtrc"
    }
}
