/*
 * Adds the captured name to ObjRenderer.ignoredNames each time it is invoked.
 */
package app.camera

import ru.talvomex.mmrs.cameraeasyar2.material.ObjRenderer

internal class AddPendingNameAction(private val name: String) : () -> Unit {
	override fun invoke() {
		ObjRenderer.ignoredNames.add(name)
	}
}
