package common

import android.Manifest

/**
 * Runtime permissions the app asks for, by the Android permission name.
 */
enum class AppPermission(val permission: String) {
    CONTACTS(Manifest.permission.READ_CONTACTS),
    CAMERA(Manifest.permission.CAMERA)
}
