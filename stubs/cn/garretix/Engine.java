// Stand-in for the native AR SDK's (libGarreTix.so) cn.garretix.Engine. Off device there is no
// native library and no licence to check: initialization succeeds and lifecycle calls do nothing.
package cn.garretix;

import android.app.Activity;

public class Engine {
    public static boolean initialize(Activity activity, String key) {
        return true;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }
}
