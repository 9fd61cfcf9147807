/*
 * A no-argument action that recycles the renderer's current bitmap and decodes the resource for
 * the given sequence number. It then marks the renderer dirty and refreshes it.
 */
package app.camera

class RecycleBitmapAction(val receiver: LayoutRenderer, val sequenceNumber: Int): kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        receiver.bitmap?.let {
            it.recycle()
            receiver.bitmap = null
        }
        receiver.bitmap = receiver.decodeBitmap(LayoutRenderer.resourceFor(sequenceNumber), null)
        receiver.dirty = true
        receiver.refresh()
    }
}
