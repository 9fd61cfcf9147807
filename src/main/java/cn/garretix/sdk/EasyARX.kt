/*
 * Static facade that forwards engine setup, resume, pause, controller retrieval and timing ticks
 * to one shared GarreTix44 instance, fetching the key from it before starting the engine.
 */
package cn.garretix.sdk

import android.app.Activity

import cn.garretix.sdk44.GarreTix44

class EasyARX {
    companion object {
        private val sdk = GarreTix44()
        @JvmField
        var CALC_TIMES = false
        /**
         * Always reports true, because the result of sdk.processAREngine is discarded.
         */
        fun processAREngine(c: Activity): Boolean {
            val key = sdk.getKey()
            sdk.processAREngine(c, key)
            return true
        }

        fun engineOnResume() {
            sdk.engineOnResume()
        }

        fun engineOnPause() {
            sdk.engineOnPause()
        }

        fun processARController(c: Activity): IGarreTixController {
            val controller = sdk.processARController(c)
            return controller
        }
        @JvmStatic
        fun tickTime(name:String) {
            sdk.tickTime(name)
        }
    }

}
