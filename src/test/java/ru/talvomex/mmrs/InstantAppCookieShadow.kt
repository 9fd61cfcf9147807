package ru.talvomex.mmrs

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/**
 * Host part: a device keeps an (empty) instant-app cookie for the installed app, where
 * Robolectric's package manager throws. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class InstantAppCookieShadow : ShadowApplicationPackageManager() {
    private var cookie = ByteArray(0)

    @Implementation
    fun getInstantAppCookie(): ByteArray = cookie

    @Implementation
    fun updateInstantAppCookie(value: ByteArray?) {
        cookie = value ?: ByteArray(0)
    }

    @Implementation
    fun getInstantAppCookieMaxBytes(): Int = 16384
}
