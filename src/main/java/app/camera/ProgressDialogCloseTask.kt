package app.camera

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.observe

/**
 * With kind 3 the 3D model's progress dialog is closed by the first of the given signals (parse
 * end or parse error).
 */
class ProgressDialogCloseTask(
    val kind: Int,
    private val dialog: DialogManager.ProgressDialog,
    private val owner: LifecycleOwner,
    private val signals: List<String>
) : Runnable {
    override fun run() {
        val close = Observer<Any> { dialog.dismiss() }
        signals.forEach { it.observe(owner, close) }
    }
}
