/*
 * On a tap, asks in a Yes/No dialog whether to delete this gallery item. Yes runs DeleteItemAction
 * with the model, adapter, position, dialog and the id part from getIntPartOfQR; No gets
 * EmptyAction.
 */
package app.gallery.video

import android.view.View
import app.activation.EmptyAction
import api.model.IndexModel
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.gallery.GalleryDataAdapter
import ru.talvomex.mmrs.gallery.DeleteItemAction

class DeleteClickListener(private val owner: GalleryDataAdapter, private val model: IndexModel, private val position: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val dialog = DialogManager(owner.context)
        val oid = model.meta.id.getIntPartOfQR()
        val title = getLocalizedString("deleting")
        dialog.showDialogWithListener(
            title.hashCode(),
            title,
            "",
            getLocalizedString("Yes"),
            DeleteItemAction(model, owner, position, dialog, oid),
            getLocalizedString("No"),
            EmptyAction
        )
    }
}
