// Stand-in for the Yandex AppMetrica SDK (com.yandex.android:mobmetricalib), which is not served.
// It keeps what the app reports in memory (readable by tests) and sends nothing.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class YandexMetrica {

    /** One reported event: its name and a copy of its attributes (null when none were given). */
    public static final class ReportedEvent {
        public final String name;
        public final Map<String, Object> attributes;

        ReportedEvent(String name, Map<String, Object> attributes) {
            this.name = name;
            this.attributes = attributes == null ? null : new LinkedHashMap<>(attributes);
        }

        @Override
        public String toString() {
            return name + (attributes == null ? "" : " " + attributes);
        }
    }

    private static final List<ReportedEvent> events = new ArrayList<>();
    private static YandexMetricaConfig activeConfig;
    private static boolean activityAutoTracking;

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, YandexMetricaConfig config) {
        activeConfig = config;
    }

    public static synchronized void enableActivityAutoTracking(Application application) {
        activityAutoTracking = true;
    }

    public static synchronized void reportEvent(String eventName, Map<String, Object> attributes) {
        events.add(new ReportedEvent(eventName, attributes));
    }

    // ---- read by tests ----

    /** The events reported so far, oldest first. */
    public static synchronized List<ReportedEvent> getReportedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public static synchronized void clearReportedEvents() {
        events.clear();
    }

    /** The config passed to activate, or null before activation. */
    public static synchronized YandexMetricaConfig getActiveConfig() {
        return activeConfig;
    }

    public static synchronized boolean isActivityAutoTracking() {
        return activityAutoTracking;
    }
}
