/*
 * Observer that flips the shared ObjRenderer.debugMode flag on each emitted value, ignoring the
 * value.
 */
package app.camera.ar

import androidx.lifecycle.Observer
import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

class FlagFlipObserver1 : Observer<Any> { override fun onChanged(it: Any) { ObjRenderer.debugMode = !ObjRenderer.debugMode } }
