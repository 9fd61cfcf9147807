/*
 * Dialog click handler that picks its action by index and casts the untyped target to the type
 * that action needs.
 */
package app.camera

import android.content.DialogInterface
import app.activation.AppConstants
import ru.talvomex.mmrs.postValue

class DialogClickListener2(index: Int, private val target: Any) :
    DialogInterface.OnClickListener {
    private var index: Int

    init {
        this.index = index
    }

    public override fun onClick(p0: DialogInterface?, p1: Int) {
        // Index 0 confirms on the fragment. Every other index treats the target as a
        // TriggerController.
        when(index){
            0->{
                (target as OjivaykaFragment).onDialogConfirmed()
            }
            else ->{
                (target as TriggerController).alertShown = false
                AppConstants.TRIGGER_DIALOG_CLOSED.postValue()
            }
        }
    }


}
