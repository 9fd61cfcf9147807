/*
 * Connects the app's Metrica abstraction to the AppMetrica and AppMetrica Push SDKs. initOnce
 * activates the SDKs and subscribes to two app signals: one supplies the intent extra key that
 * PushHandler reads payloads from, the other sends named events to AppMetrica. Push intents reach
 * PushHandler directly or through processPushIntents, which also replays intents queued before an
 * activity existed. isInited guards setup, and instantPrefix is added to the front of every
 * reported event name.
 */
package ru.talvomex.appmetricapush

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.yandex.metrica.YandexMetrica
import com.yandex.metrica.YandexMetricaConfig
import com.yandex.metrica.push.YandexMetricaPush
import ru.talvomex.mmrs.AnyToken
import ru.talvomex.mmrs.KEY_NAME
import ru.talvomex.mmrs.KEY_PARAMS
import ru.talvomex.mmrs.Metrica
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.SIGNAL_ON_REPORT_EVENT
import ru.talvomex.mmrs.SIGNAL_YANDEX_PAYLOAD_GET
import ru.talvomex.mmrs.STAT_EVENT_OPEN_APPLICATION
import ru.talvomex.mmrs.isInstantApp
import ru.talvomex.mmrs.observeForever
import ru.talvomex.mmrs.reportEvent

class MetricaImpl : Metrica() {

    override val isAbstract: Boolean
        get() = false

    companion object {
        var isInited = false
        var instantPrefix: String = ""
    }

    override fun handlePayload(context: Activity?, intent: Intent) {
        Log.w(TAG, "Metrica.handlePayload(intent: $intent, context: $context)")
        PushHandler.handlePayload(intent, context)
    }

    override fun initOnce() {
        // The flag is set before any work, so if MyApp.instance is null here, setup is never retried.
        if (isInited) return
        isInited = true
        Log.w(TAG, "MetricaImpl initOnce()")
        // The current activity is preferred as the SDK context, with the application context as
        // fallback; if MyApp.instance is null, nothing is set up.
        MyApp.instance?.let { app ->
            (MyApp.currentActivity?.get() ?: app.applicationContext)?.let { context ->
                val config: YandexMetricaConfig = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").withLogs().build()
                YandexMetrica.activate(context, config)
                YandexMetrica.enableActivityAutoTracking(app)
                YandexMetricaPush.init(context)
                Log.w(MyApp.TAG, "MetricaImpl push-token: \"${YandexMetricaPush.getToken() ?: "null"}\"")
                // answers the payload key request sent by PushHandler.payload
                SIGNAL_YANDEX_PAYLOAD_GET.observeForever { sender ->
                    (sender as? AnyToken)?.value = ".extra.payload"
                }
                // Only maps whose KEY_NAME entry is a String are reported; a missing or non-map
                // KEY_PARAMS entry sends the event with null attributes.
                SIGNAL_ON_REPORT_EVENT.observeForever { params ->
                    (params as? Map<String, Any?>)?.let { par ->
                        (par[KEY_NAME] as? String)?.let { eventName ->
                            val params2 = par[KEY_PARAMS] as? Map<String, Any>
                            Log.w(TAG, "SIGNAL_ON_REPORT_EVENT eventName: \"$eventName\" params: ${if (params2 == null) "null" else "Some"}")
                            YandexMetrica.reportEvent(instantPrefix + eventName, params2)
                        }
                    }
                }
                // This is assigned before the open-application event below, so in an instant app
                // even that first event is sent as instant_ followed by its name.
                instantPrefix = if (app.isInstantApp) "instant_" else ""
                STAT_EVENT_OPEN_APPLICATION.reportEvent()
            }
        }
    }

    override fun processPushIntents() {
        MyApp.currentActivity?.get()?.let { activity ->
            activity.intent?.let { i ->
                PushHandler.handlePayload(i, activity)
                // Queued intents are drained oldest first; with a non-null activity handlePayload
                // never queues again, so the loop ends.
                while (PushHandler.silenIntents.size > 0) {
                    var _i = PushHandler.silenIntents[0]
                    PushHandler.handlePayload(_i, activity)
                    PushHandler.silenIntents.removeAt(0)
                }
            }
        }
    }
}
