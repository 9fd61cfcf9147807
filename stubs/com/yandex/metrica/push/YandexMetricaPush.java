// Stand-in for the Yandex AppMetrica Push SDK (com.yandex.android:mobmetricapush), which is not
// served. Nothing registers with a push service here, so there is no push token.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    private static boolean initialized;

    private YandexMetricaPush() {
    }

    public static synchronized void init(Context context) {
        initialized = true;
    }

    /** The push token; null, as no push service is reached. */
    public static synchronized String getToken() {
        return null;
    }

    /** Read by tests: whether init was called. */
    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
