/*
 * Answers whether the app's own package is an instant app, and reads or writes its instant-app
 * cookie. Each method gets HideViewAction for the stored context, puts its inputs into a Bundle,
 * names the operation as a string and reads the "result" key of the reply. When getInstance gives
 * null or the call throws RemoteException, the method logs where a call was made and returns a
 * fixed fallback: null from getCookie and false from the two boolean methods.
 */
package app.parcel2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

public final class InstantAppsHelper {
    @SuppressLint("StaticFieldLeak")
    public static InstantAppsHelper instance;
    public final Context context;

    public InstantAppsHelper(Context context) {
        this.context = context;
    }

    public final byte[] getCookie() {
        HideViewAction service = HideViewAction.getInstance(this.context);
        if (service != null) {
            try {
                // The cookie is keyed by this process's uid from android.os.Process, with the same
                // key used in setCookie.
                int uid = android.os.Process.myUid();
                Bundle extras = new Bundle();
                extras.putInt("uid", uid);
                return service.call(extras, "getInstantAppCookie").getByteArray("result");
            } catch (RemoteException e) {
                Log.e("InstantAppsPMW", "Error setting cookie", e);
            }
        }
        return null;
    }

    public final boolean isInstantApp2() {
        boolean instantApp = false;
        Context context = this.context;
        String packageName = context.getPackageName();
        // From API 26 the PackageManager answers directly, and HideViewAction is never consulted
        // on that path.
        if (Build.VERSION.SDK_INT >= 26) {
            return context.getPackageManager().isInstantApp(packageName);
        }

        // Before API 26 the question goes through the instant apps service
        HideViewAction service = HideViewAction.getInstance(context);
        if (service != null) {
            try {
                Bundle extras = new Bundle();
                extras.putString("packageName", packageName);
                return service.call(extras, "isInstantApp").getBoolean("result");
            } catch (RemoteException e) {
                Log.e("InstantAppsPMW", "Error checking if app is instant app", e);
            }
        }
        return instantApp;
    }

    public final boolean setCookie(byte[] cookie) {
        HideViewAction service = HideViewAction.getInstance(this.context);
        if (service != null) {
            try {
                int uid = android.os.Process.myUid();
                Bundle extras = new Bundle();
                extras.putInt("uid", uid);
                extras.putByteArray("cookie", cookie);
                // The cookie bytes go in as given next to the uid, and the returned boolean is
                // whatever the reply's "result" key holds.
                return service.call(extras, "setInstantAppCookie").getBoolean("result");
            } catch (RemoteException e) {
                Log.e("InstantAppsPMW", "Error setting cookie", e);
            }
        }
        return false;
    }
}
