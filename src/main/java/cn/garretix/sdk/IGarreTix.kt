/*
 * Engine contract covering key lookup, engine start, resume/pause forwarding, controller
 * retrieval, and named-timestamp profiling with reset and logging.
 */
package cn.garretix.sdk

import android.app.Activity

interface IGarreTix {
    fun getKey() : String
    fun processAREngine(c: Activity, key: String): Boolean
    fun engineOnResume()
    fun engineOnPause()
    fun processARController(c: Activity): IGarreTixController



    fun resetNanoTimes()
    fun tickTime(name:String)
    fun logTimes()
}
