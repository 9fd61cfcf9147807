/*
 * Function object that fires the realtime QR string invalidate signal, with no payload, on each
 * call; its body is the same as the after-download variant.
 */
package ru.talvomex.mmrs

object InvalidateRealtimeQrStringOnLoad :  () -> Unit {

    override fun invoke() {
        SIGNAL_REALTIME_QR_STRING_INVALIDATE.setValue()
    }
}
