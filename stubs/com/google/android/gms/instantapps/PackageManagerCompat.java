// Stand-in for Play Instant's PackageManagerCompat (play-services-instantapps), which is not
// served. The app runs installed, so it is not an instant app.
package com.google.android.gms.instantapps;

public class PackageManagerCompat {
    PackageManagerCompat() {
    }

    public boolean isInstantApp() {
        return false;
    }
}
