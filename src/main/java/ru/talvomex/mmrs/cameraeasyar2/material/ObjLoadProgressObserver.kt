/*
 * Polls the native OBJ parser every 200 ms while the loader stays dirty, reading the shared buffer
 * structure again each time and passing it to ObjRenderer.updateParseProgress.
 */
package ru.talvomex.mmrs.cameraeasyar2.material

import android.util.Log
import java.io.File
import ru.talvomex.mmrs.MyApp

class ObjLoadProgressObserver(val loader: ObjRenderer, val objFile: File, val objBuffers: abc3d.abc3d_obj_buffers_data_t.ByReference): () -> Unit {
    override fun invoke() {
        // Activities are compared by their toString() text, taken once here and again on every
        // pass.
        val activity = MyApp.currentActivity?.get().toString()
        while(loader.dirty){
            Thread.sleep(200L)
            try {
                // Once a different activity is current, a last progress update is made,
                // is_canceled is set and only that field is written back to native memory, and
                // polling stops.
                if( activity != MyApp.currentActivity?.get().toString()) {
                    Log.w("CameraAR-gor", objFile.name + " parcing canceled")
                    objBuffers.read()
                    ObjRenderer.updateParseProgress(loader, objBuffers)
                    objBuffers.attrib.apply {
                        is_canceled = 1
                        writeField("is_canceled")
                    }
                    break
                }
                objBuffers.read()
                ObjRenderer.updateParseProgress(loader, objBuffers)
            } catch (e:Exception){
                // A failed pass is only logged, and the loop keeps polling.
                Log.e("CameraAR-gor", "runProgressObserver loop error\n" + e.stackTraceToString())
            }
        }

    }
}
