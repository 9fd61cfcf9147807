/*
 * Wraps single Android calls behind static methods: permission checks, a resource color, a text
 * layout builder and fragment permission requests.
 */
package cn.garretix.engine;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.text.StaticLayout;
import android.text.TextPaint;

import ru.talvomex.mmrs.cameraeasyar2.CameraActivity;

public final class CompatHelper
{
    public static int checkLocationPermission(Activity context)
    {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static int getCompatColor(Resources res)
    {
        // Passing a null theme resolves the color without theme attributes.
        return res.getColor(2114125827, null);
    }

    public static StaticLayout.Builder obtainStaticLayoutBuilder(String text, int length, TextPaint textPaint, int width)
    {
        // The layout covers the text from index 0 up to length, so length must not exceed
        // text.length().
        return StaticLayout.Builder.obtain(text, 0, length, textPaint, width);
    }

    public static void requestFragmentPermissions(PermissionFragment fragment, String[] permissions)
    {
        // The result arrives in the fragment's onRequestPermissionsResult carrying request code
        // 43.
        fragment.requestPermissions(permissions, 43);
    }

    public static boolean shouldShowStorageRationale(CameraActivity context)
    {
        return context.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
