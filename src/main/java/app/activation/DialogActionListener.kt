/*
 * Dialog button handler whose behavior is picked by the action code, with target cast to the type
 * that code needs.
 */
package app.activation

import android.app.Activity
import android.content.DialogInterface
import ru.talvomex.mmrs.EntryPointActivity
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.openLink

class DialogActionListener(
    private val action: Int,
    private val target: Any?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> {
                // Action 0 expects target to be a nullable function, and the dialog is dismissed
                // before the function runs.
                val callback = target as (() -> Unit)?
                dialog.dismiss()
                callback?.invoke()
            }

            1 -> {
                // Action 1 expects an EntryPointActivity, and any other target type throws
                // ClassCastException here.
                val activity = target as EntryPointActivity
                // An instant app ends the process, but only when MyApp.instance is non-null. An
                // installed app calls firstEnter instead.
                if (activity.isInstantApp) {
                    if (MyApp.instance != null) {
                        System.exit(0)
                    }
                } else {
                    activity.firstEnter()
                }
            }

            else -> {
                // Every other action code opens the localized update_app_link string through
                // openLink, then ends the process.
                val activity = target as Activity
                getLocalizedString("update_app_link").openLink(activity)
                System.exit(0)
            }
        }
    }
}
