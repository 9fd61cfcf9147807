/*
 * On API 23 and above, uses dark status bar icons when the bar is not transparent, clears that
 * flag when it is, and sets the bar colour. Older versions are left unchanged.
 */
package app.camera

import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.M
import android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
import android.view.Window

object StatusBarHelper {

    @JvmStatic
    fun setStatusBarAppearance(window: Window, color: Int, isTransparent: Boolean) {
        if (SDK_INT >= M) {
            window.decorView.systemUiVisibility = if (!isTransparent) window.decorView.systemUiVisibility or SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else window.decorView.systemUiVisibility and SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
            window.statusBarColor = color
        }
    }
}
