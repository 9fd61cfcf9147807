package appbase

import android.app.Application

/**
 * Application base of the app (MyApp). The whole app ships as one package here, with no
 * dynamic-feature splits to install, so it is a plain Application.
 */
open class BaseApplication : Application()
