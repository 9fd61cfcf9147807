/*
 * Returns the activity's current grant state for the camera permission, either PERMISSION_GRANTED
 * or PERMISSION_DENIED.
 */
package cn.garretix.engine;

import android.Manifest;
import android.app.Activity;

public final class CameraPermission
{
    public static int checkCameraPermission(Activity context)
    {
        return context.checkSelfPermission(Manifest.permission.CAMERA);
    }
}
