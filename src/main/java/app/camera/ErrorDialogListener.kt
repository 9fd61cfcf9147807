/*
 * Dialog click handler that shares an error message as text, titled with the localized error
 * string, from the fragment's host activity.
 */
package app.camera

import android.content.DialogInterface
import kotlin.jvm.internal.Ref
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.shareText

class ErrorDialogListener(errorMessage: Ref.ObjectRef<String>, ojivaykaFragment: OjivaykaFragment ) :
    DialogInterface.OnClickListener {

    private var errorMessage: Ref.ObjectRef<String>
    private var ojivaykaFragment: OjivaykaFragment


    public override fun onClick(p0: DialogInterface?, p1: Int) {
        // Reads the Ref's element at click time, so later updates to it are what get shared.
        shareText(
            errorMessage.element, getLocalizedString("error"), "",
            ojivaykaFragment.requireActivity()
        )
    }

    init {
        this.errorMessage = errorMessage
        this.ojivaykaFragment = ojivaykaFragment
    }
}
