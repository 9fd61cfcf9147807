// Stand-in for Play Instant (com.google.android.gms:play-services-instantapps), which is not
// served. The app runs installed: it is never an instant app and has no instant-app data.
package com.google.android.gms.instantapps;

import android.app.Activity;
import android.content.Context;

public final class InstantApps {
    private InstantApps() {
    }

    public static PackageManagerCompat getPackageManagerCompat(Context context) {
        return new PackageManagerCompat();
    }

    public static InstantAppsClient getInstantAppsClient(Activity activity) {
        return new InstantAppsClient();
    }
}
