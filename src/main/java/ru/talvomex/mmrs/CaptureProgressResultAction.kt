/*
 * Runs the loader and stores its ProgressDialog result, possibly null, in the shared holder for
 * the caller.
 */
package ru.talvomex.mmrs

import kotlin.jvm.internal.Ref

internal class CaptureProgressResultAction(
    private val resultHolder: Ref.ObjectRef<DialogManager.ProgressDialog?>,
    private val loader: Function0<DialogManager.ProgressDialog?>
) : Function0<Unit> {
    override fun invoke() {
        resultHolder.element = loader.invoke()
    }
}
