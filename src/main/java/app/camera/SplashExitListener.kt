/*
 * Fades the system splash screen view to transparent over 100 ms, then runs ViewActionRunnable
 * with action 2 on that view once the fade ends.
 */
package app.camera

import android.window.SplashScreen
import android.window.SplashScreenView

class SplashExitListener : SplashScreen.OnExitAnimationListener {
    override fun onSplashScreenExit(splashScreenView: SplashScreenView) {
        splashScreenView.animate().setDuration(100L).alpha(0f).withEndAction(ViewActionRunnable(splashScreenView, 2)).start()
    }
}
