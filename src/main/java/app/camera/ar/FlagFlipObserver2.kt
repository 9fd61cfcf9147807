/*
 * Observer that inverts the shared ObjRenderer.debugMode flag whenever notified, whatever the
 * value.
 */
package app.camera.ar

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

class FlagFlipObserver2 : Observer<Any> { override fun onChanged(it: Any) { ObjRenderer.debugMode = !ObjRenderer.debugMode } }
