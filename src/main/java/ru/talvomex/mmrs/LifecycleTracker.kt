/*
 * Stores the most recently created, started or resumed activity as a weak reference in the app's
 * shared current-activity slot, so other code can reach it without keeping it alive. Pause, stop,
 * save-state and destroy leave the slot unchanged.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

internal class LifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        MyApp.Companion.currentActivity = WeakReference(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        MyApp.Companion.currentActivity = WeakReference(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        MyApp.Companion.currentActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
