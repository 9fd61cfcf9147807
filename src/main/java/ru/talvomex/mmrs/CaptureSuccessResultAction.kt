/*
 * Invoking runs the loader and writes its DialogHandle result, null included, into the shared
 * holder.
 */
package ru.talvomex.mmrs

import kotlin.jvm.internal.Ref

internal class CaptureSuccessResultAction(
    private val resultHolder: Ref.ObjectRef<DialogManager.DialogHandle?>,
    private val loader: Function0<DialogManager.DialogHandle?>
) : Function0<Unit> {
    override fun invoke() {
        resultHolder.element = loader.invoke()
    }
}
