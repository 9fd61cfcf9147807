/*
 * Function object that fires the realtime QR string invalidate signal, with no payload, on each
 * call.
 */
package ru.talvomex.mmrs

object InvalidateRealtimeQrStringAfterDownload :  () -> Unit {

    override fun invoke() {
        SIGNAL_REALTIME_QR_STRING_INVALIDATE.setValue()
    }
}
