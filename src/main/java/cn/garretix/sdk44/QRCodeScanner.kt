/*
 * Decodes QR codes from the luminance plane of camera frames with ZXing while started, leaving the
 * latest decoded text, or an empty string, in text. Successive calls alternate between the normal
 * and an inverted black matrix, so light-on-dark codes are tried on every other frame.
 */
package cn.garretix.sdk44

import android.util.Log

import cn.garretix.sdk.IGarreTixController
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class QRCodeScanner {
    var text: String = ""
    var isStarted = false
    private var isInverted = false
    companion object {
        val TAG = IGarreTixController.TAG + "-qrcs"
    }
    /**
     * Does nothing until start(). The luminance source uses stride as the row length and crops to
     * width.
     */
    fun scanQR(imageBytes: ByteArray, stride: Int, width: Int, height: Int) {
        // When stopped, text keeps its last value.
        if (false == isStarted)
            return

        val ls =
            PlanarYUVLuminanceSource(
                imageBytes, stride, height,
                0, 0, width, height, false
            )

        val bitmap = BinaryBitmap(HybridBinarizer(ls))
        var result: Result? = null
        var reader = QRCodeReader()

        try {
            if(isInverted)
                // BinaryBitmap caches its black matrix, so flipping it in place changes what
                // decode reads.
                bitmap.blackMatrix.flip()
            result = reader.decode(bitmap)
        } catch (e: NotFoundException) {
            result = null
        } catch (e :FormatException) {
            result = null
        } catch (e: ChecksumException) {
            Log.w(TAG, e.message.toString())
            result = null
        }
        // Toggles on every started call, whether or not decoding succeeded.
        isInverted = isInverted.not()
        text = result?.text ?: ""
    }


    fun start(): Boolean {
        isStarted = true
        return true
    }

    fun stop(): Boolean {
        isStarted = false
        return true
    }
}
