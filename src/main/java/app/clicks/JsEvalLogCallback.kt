/*
 * Logs, as a warning, the source of a JavaScript evaluation together with the result string it
 * returned.
 */
package app.clicks

import android.util.Log
import android.webkit.ValueCallback

class JsEvalLogCallback(private val jsSource: String) : ValueCallback<String> {
    override fun onReceiveValue(result: String?) {
        Log.w("CameraAR-phta", "js eval(\"$jsSource\")\n$result")
    }
}
