package ru.talvomex.mmrs

import kotlin.jvm.internal.Ref

internal class CaptureSuccessResultAction(
    private val resultHolder: Ref.ObjectRef<AlertController.DialogHandle?>,
    private val loader: Function0<AlertController.DialogHandle?>
) : Function0<Unit> {
    override fun invoke() {
        resultHolder.element = loader.invoke()
    }
}
