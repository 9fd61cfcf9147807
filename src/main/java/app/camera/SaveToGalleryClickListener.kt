/*
 * Handles the save-to-gallery button of the video preview: clicks are ignored while the button is
 * disabled, instant apps get a dialog explaining why and offering to share instead, and other
 * installs save the video and report an analytics event.
 */
package app.camera

import android.app.AlertDialog
import android.content.Context
import android.view.View
import androidx.core.content.res.ResourcesCompat
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.view.ButtonWithBottomLabel

class SaveToGalleryClickListener(val button: ButtonWithBottomLabel, val context: Context, val fragment: PreviewVideoCaptureFragment) : View.OnClickListener {
    override fun onClick(view: View) {
        if (!this.button.disabled) {
            // In instant apps the dialog's negative button is labelled share and calls
            // shareVideo(0) through ShareDialogClickListener, and the dialog can be cancelled.
            if (this.context.isInstantApp) {
                val dialog = AlertDialog.Builder(this.context).setMessage(getLocalizedString("save_to_gallery_unavailable") + "\n\n" + getLocalizedString("its_system_requirement")).setNegativeButton(getLocalizedString("share"), ShareDialogClickListener(this.fragment)).setCancelable(true).show()
                // The negative (-2) and positive (-1) buttons are recoloured to primary_dark_color
                // only after show(), because the dialog's buttons exist only once it is shown.
                dialog.getButton(-2).setTextColor(ResourcesCompat.getColor(this.context.getResources(), R.color.primary_dark_color, null))
                dialog.getButton(-1).setTextColor(ResourcesCompat.getColor(this.context.getResources(), R.color.primary_dark_color, null))
            } else {
                this.fragment.saveToGallery()
                "preview_video_save_to_gallery".reportEvent()
            }
        }
    }
}
