package ru.talvomex.katalog.photographers

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import app.activation.AppConstants
import app.clicks.JsEvalLogCallback

import androidx.lifecycle.Lifecycle

import kotlin.jvm.internal.Ref
import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.talvomex.mmrs.getBoolPref
import ru.talvomex.mmrs.getDeviceId
import ru.talvomex.mmrs.isNetworkConnected
import ru.talvomex.mmrs.reportEventWithData
import ru.talvomex.mmrs.setBoolPref
import ru.talvomex.mmrs.updatePermissionIcon

class PhotographersWebViewClient(
        val activity: PhotographersActivity,
        val email: Ref.ObjectRef<String>,
        val emails: List<String>,
        val parentActivity: PhotographersActivity,
        val pageKey: String
) :
    WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // sessionId tags log lines so events from different client instances can be told apart.
        Log.w(PhotographersActivity.TAG,"webview($sessionId).onPageStarted $url")
        reportEventWithData("catalog_webview_page_started", mapOf("device" to getDeviceId(activity), "url" to (url ?: "")))

        val utmemail = """window.mobUtmEmail = "${email.element}"; """
        // joinToString uses ", " by default. With ["a", "b"] this gives window.mobUtmEmails =
        // ["a", "b"]; and an empty list gives [].
        val emailsjs = "window.mobUtmEmails = [${emails.joinToString { s ->
            "\"$s\""
        }}]; "
        // The globals are set again on every page start. The script's value is window.iamready,
        // which goes to the log callback together with the script text.
        view?.evaluateJavascript(utmemail + emailsjs + "window.iamready;", JsEvalLogCallback(utmemail + emailsjs + "window.iamready;"))

        if (getBoolPref(AppConstants.PREF_UPDATE_PERMISSION_ICON, false)) {
            // The flag is cleared before the icon update, so one set flag causes one update.
            setBoolPref(AppConstants.PREF_UPDATE_PERMISSION_ICON, false)
            parentActivity.updatePermissionIcon()
        }
    }

    /**
     * nextInt excludes its upper bound, so ids run from 10000 to 99998.
     */
    val sessionId = Random.nextInt(10000, 99999).toString()

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.w(PhotographersActivity.TAG, "webview($sessionId).onPageFinished $url")
        reportEventWithData("catalog_webview_page_finished", mapOf("device" to getDeviceId(activity), "url" to (url ?: "")))
        parentActivity.run {
            activityScope.launch {
                // The spinner is hidden 3 s after every page finish. The hide event is reported
                // only if it was still visible.
                delay(3000)
                findViewById<View>(R.id.spinner)?.let {
                    if (it.visibility != View.GONE) {
                        reportEventWithData("catalog_webview_spiner_hide", mapOf("device" to getDeviceId(activity), "url" to (url ?: "")))
                    }
                    it.visibility = View.GONE
                }
                // The tick reporting runs only once per activity
                if (!tickTimerStarted) {
                    tickTimerStarted = true
                    var timer = 0
                    // timer advances only while the activity is resumed, so paused time is not
                    // counted but still polled every second. Seconds 1–5 are each reported, then
                    // 10, 15 and so on up to 300, for 64 events in total.
                    while (timer < 300) {
                        delay(1000)
                        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            val key = pageKey
                            if (timer < 5) {
                                Log.w(PhotographersActivity.TAG, "catalog_webview_tick2 sec: ${timer+1}")
                                reportEventWithData("catalog_webview_tick2", mapOf("sec" to mapOf((timer + 1).toString() to mapOf(getDeviceId(activity) to key)), "device" to mapOf(getDeviceId(activity) to mapOf((timer + 1).toString() to key))))
                            } else if ((timer + 1) % 5 == 0) {
                                Log.w(PhotographersActivity.TAG, "catalog_webview_tick2 sec: ${timer+1}")
                                reportEventWithData("catalog_webview_tick2", mapOf("sec" to mapOf((timer + 1).toString() to mapOf(getDeviceId(activity) to key)), "device" to mapOf(getDeviceId(activity) to mapOf((timer + 1).toString() to key))))
                            }
                            timer++
                        }
                    }
                }
            }
        }
    }

    override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        // WebResourceError.description needs API 23, so errors are logged and reported only from
        // then on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.w(PhotographersActivity.TAG,"webview($sessionId).onReceivedError\nrequest: ${request?.url}\nerror:${error?.description}")
            reportEventWithData("catalog_webview_page_error", mapOf("device" to getDeviceId(activity), "url" to (request?.url.toString()), "error" to (error?.description.toString())))
        }
        // Check if the error is due to no internet connection
        if ( !isNetworkConnected(activity) ) {
            // Show a no-connection message
            view?.loadUrl("about:blank")
            val toast = Toast.makeText(activity, "Нет интернета", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
            toast.show()
        }
    }
}
