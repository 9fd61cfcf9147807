/*
 * Abstract AR controller bound to a Context. It holds the viewport, image trackers, rendered
 * videos and QR preview state, and declares GL setup, marker loading and unloading, tracking
 * start/stop/pause and rendering. It is also a CallbackRegistry for Callback listeners, and its
 * companion keeps one process-wide instance slot.
 */
package cn.garretix.sdk

import android.content.Context

import app.activation.Callback
import app.activation.CallbackRegistry
import app.activation.StringCallback

import cn.garretix.ImageTracker
import cn.garretix.Vec4I

import java.util.ArrayList

abstract class IGarreTixController(ct: Context) : CallbackRegistry{

    abstract var ct: Context

    abstract var viewport: Vec4I

    /**
     * Both the list and its entries may be null.
     */
    abstract var trackers: ArrayList<ImageTracker?>?

    abstract var previewQrText: String
    abstract var qrdelegate: StringCallback?


    abstract var frameTargetsTotal: Int

    abstract var videoRenderers: ArrayList<VideoRenderer>
    abstract var scanAnimationStarted: Boolean


    abstract fun initialize(): Boolean
    abstract fun  initGL()
    abstract fun resizeGL(width: Int, height: Int)
    abstract fun  loadFromImage(tracker: ImageTracker, path: String)
    abstract fun  unloadAllMarkers(): Int
    abstract fun  unloadMarker(name: String): Int


    abstract fun  start() : Boolean
    abstract fun  stop() : Boolean
    abstract fun  restart(start: Boolean?, clearmem: Boolean?)
    abstract fun  pauseTracking(): Boolean
    abstract fun  resumeTracking(): Boolean
    abstract fun  dispose()

    abstract fun render()

    /**
     * A registration pair separate from addICall/removeICall.
     */
    abstract fun addOnceICall(callback: Callback)
    abstract fun removeOnceICall(callback: Callback)
    override abstract fun addICall(callback: Callback)
    override abstract fun removeICall(callback: Callback)

    abstract fun isQRTrackingStarted(): Boolean

    companion object {
        @JvmStatic
        var sharedInstance: IGarreTixController? = null
        /**
         * A fixed false, unlike the mutable EasyARX.CALC_TIMES.
         */
        val CALC_TIMES = false
        val TAG = "CameraAR-ear"
    }
}
