package appbase

import android.app.Application
import android.util.Log

/**
 * Process setup that MyApp runs before Application.onCreate, in every process of the app.
 */
object AppInitializer {
    /**
     * The app base needs nothing prepared ahead of MyApp.onCreate (no split modules, no library
     * initialisers), so this only records the start of the process in the log.
     */
    fun initialize(app: Application) {
        Log.w("CameraAR-appl", "AppInitializer.initialize(${app.packageName})")
    }
}
