/*
 * Dialog click handler that opens the system app-details settings screen for this app, started
 * through the stored fragment.
 */
package app.camera

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

class AppSettingsListener(context: Context, ojivaykaFragment: OjivaykaFragment ) :
    DialogInterface.OnClickListener {

    private var context: Context
    private var ojivaykaFragment: OjivaykaFragment


    public override fun onClick(p0: DialogInterface?, p1: Int) {
        ojivaykaFragment.startActivity(Intent().apply {
            action = "android.settings.APPLICATION_DETAILS_SETTINGS"
            // Builds a package URI from this app's package name so that the settings screen shows
            // this app's page.
            data = Uri.fromParts("package", context.getPackageName(), null)
        })
    }

    init {
        this.context = context;
        this.ojivaykaFragment = ojivaykaFragment
    }
}
