/*
 * Routes push and link intents to the app's deep-link handler, using either a silent-push payload
 * extra or the intent's data string. The extra's key is requested at call time through a signal
 * that MetricaImpl answers. Intents arriving without an activity wait in silenIntents until
 * processPushIntents replays them.
 */
package ru.talvomex.appmetricapush

import android.app.Activity
import android.content.Intent
import android.util.Log
import ru.talvomex.mmrs.AnyToken
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.SIGNAL_YANDEX_PAYLOAD_GET
import ru.talvomex.mmrs.setValue

class PushHandler {
    companion object {
        var silenIntents: ArrayList<Intent> = ArrayList<Intent>()
        var TAG: String = "CameraAR-mtrc"

        /**
         * Returns whatever the observer writes into the token; with no observer, the token keeps
         * its initial value.
         */
        val payload: String
            get() {
                val token = AnyToken("")
                SIGNAL_YANDEX_PAYLOAD_GET.setValue(token) // сработает Observer в инициализации
                return token.value.toString()
            }

        fun handlePayload(intent: Intent, context: Activity?) {
            val payload = payload
            Log.w(TAG, "PushHandler.handlePayload(\n$intent)\n"+
                "action: ${intent.action ?: "\"\""}\n"+
                "payload: ${intent.getStringExtra(payload) ?: "\"\""}\n"+
                "dataString: ${intent.dataString ?: "\"\""}\n"+
                "extras: ${intent.extras ?: "\"\""}")
            val action: String = intent.action ?: ""
            val payStr: String = intent.getStringExtra(payload) ?: ""
            val dstr: String = intent.dataString ?: ""
            if (context == null) {
                silenIntents.add(intent)
                Log.w(TAG, "context is null wait for activity. silenIntents.add(intent)")
                return
            }
            // A silent push with an empty payload falls through to the data string, so it still
            // deep-links when the intent carries a data URI.
            if (action == "ru.talvomex.mmrs.action.ymp.SILENT_PUSH_RECEIVE" && payStr.isNotEmpty()) {
                MyApp.metrica?.receiveDeepLink(payStr)
            } else if (dstr.isNotEmpty()) {
                MyApp.metrica?.receiveDeepLink(dstr)
            }
        }
    }
}
