/*
 * Handler for a dialog's negative button that logs the click and closes the dialog; the clicked
 * button index is not used.
 */
package app.activation

import android.content.DialogInterface
import android.util.Log
import ru.talvomex.mmrs.DialogManager

class NegativeButtonListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, i: Int) {
        Log.w("CameraAR-alrt", "builder setNegativeButton" + "".also { DialogManager.shownIds })
        dialogInterface.dismiss()
    }
}
