/*
 * Drives the catalog WebView. It reports page start, finish and error events with the device id,
 * and injects the user's email and email list into the page on every start. Three seconds after
 * each page finish it hides the spinner. It also starts, once per parent activity, a coroutine
 * that reports viewing-time ticks while the activity is resumed. activity supplies the device id,
 * lifecycle and network check, and parentActivity supplies the coroutine scope, the views, the
 * tick flag and the icon refresh. When a load fails while offline, the page is cleared and a toast
 * is shown.
 */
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

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.isConnectedToNetwork
import ru.talvomex.mmrs.loadBoolVar
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.saveBoolVar
import ru.talvomex.mmrs.configureCatalogIcon

class PhotographersWebViewClient(
        val activity: PhotographersActivity,
        val email: String,
        val emails: List<String>,
        val parentActivity: PhotographersActivity,
        val pageKey: String
) :
    WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // sessionId is set at construction, before any callback, and tags each log line so lines
        // from one client instance can be matched.
        Log.w(PhotographersActivity.TAG,"webview($sessionId).onPageStarted $url")
        "catalog_webview_page_started".reportEvent(mapOf("device" to activity.getAppDeviceId(), "url" to (url ?: "")))

        // Each email goes in as a quoted JSON string, so quotes and backslashes stay text.
        val utmemail = """window.mobUtmEmail = ${JSONObject.quote(email)}; """
        // joinToString uses ", " as the separator, and an empty list gives "[]".
        val emailsjs = "window.mobUtmEmails = [${emails.joinToString { s ->
            JSONObject.quote(s)
        }}]; "
        // The script ends with window.iamready so its value is what the script returns, and the
        // callback receives the full script text for logging.
        view?.evaluateJavascript(utmemail + emailsjs + "window.iamready;", JsEvalLogCallback(utmemail + emailsjs + "window.iamready;"))

        // One-shot flag: it defaults to false, and it is cleared before the icon is reconfigured,
        // so later page starts skip this until the flag is set again.
        if (AppConstants.PREF_UPDATE_PERMISSION_ICON.loadBoolVar(false)) {
            AppConstants.PREF_UPDATE_PERMISSION_ICON.saveBoolVar(false)
            parentActivity.configureCatalogIcon()
        }
    }

    /**
     * nextInt excludes its upper bound, so the id is always five digits from 10000 to 99998.
     */
    val sessionId = Random.nextInt(10000, 99999).toString()

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.w(PhotographersActivity.TAG, "webview($sessionId).onPageFinished $url")
        "catalog_webview_page_finished".reportEvent(mapOf("device" to activity.getAppDeviceId(), "url" to (url ?: "")))
        parentActivity.run {
            // Every page finish launches its own coroutine in the parent's scope, so several can
            // be waiting at once after quick reloads.
            scope.launch {
                delay(3000)
                findViewById<View>(R.id.spinner)?.let {
                    // The event fires only when a visible spinner is hidden; later finishes find
                    // it already GONE and only set it again.
                    if (it.visibility != View.GONE) {
                        "catalog_webview_spiner_hide".reportEvent(mapOf("device" to activity.getAppDeviceId(), "url" to (url ?: "")))
                    }
                    it.visibility = View.GONE
                }
                // The tick reporting runs only once per activity
                if (!tickTimerStarted) {
                    // The flag lives on the parent activity, so a second client on the same
                    // activity does not start a second tick loop.
                    tickTimerStarted = true
                    var timer = 0
                    // timer counts only resumed seconds: each pass sleeps 1 s but advances only
                    // while RESUMED, so a paused activity keeps polling without counting, until
                    // 300 resumed seconds or the scope ends.
                    while (timer < 300) {
                        delay(1000)
                        if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            val key = pageKey
                            // Seconds 1 to 5 are each reported, then only every fifth: timer 9
                            // reports sec 10, timer 14 reports sec 15, and the last one is timer
                            // 299, which reports sec 300.
                            if (timer < 5) {
                                // The payload nests the same tick two ways:
                                // sec→{second→{device→pageKey}} and
                                // device→{device→{second→pageKey}}.
                                Log.w(PhotographersActivity.TAG, "catalog_webview_tick2 sec: ${timer+1}")
                                "catalog_webview_tick2".reportEvent(mapOf("sec" to mapOf((timer + 1).toString() to mapOf(activity.getAppDeviceId() to key)), "device" to mapOf(activity.getAppDeviceId() to mapOf((timer + 1).toString() to key))))
                            } else if ((timer + 1) % 5 == 0) {
                                Log.w(PhotographersActivity.TAG, "catalog_webview_tick2 sec: ${timer+1}")
                                "catalog_webview_tick2".reportEvent(mapOf("sec" to mapOf((timer + 1).toString() to mapOf(activity.getAppDeviceId() to key)), "device" to mapOf(activity.getAppDeviceId() to mapOf((timer + 1).toString() to key))))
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
        // WebResourceError.getDescription and WebResourceRequest.getUrl need API 23, so logging
        // and the error event happen only from M onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.w(PhotographersActivity.TAG,"webview($sessionId).onReceivedError\nrequest: ${request?.url}\nerror:${error?.description}")
            "catalog_webview_page_error".reportEvent(mapOf("device" to activity.getAppDeviceId(), "url" to (request?.url.toString()), "error" to (error?.description.toString())))
        }
        // Check if the error is due to no internet connection
        if ( !activity.isConnectedToNetwork() ) {
            // Show a no-connection message
            view?.loadUrl("about:blank")
            // Reached only when offline, after the page was replaced with about:blank; the toast
            // says "No internet" and appears at the top center.
            val toast = Toast.makeText(activity, "Нет интернета", Toast.LENGTH_LONG)
            toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 0)
            toast.show()
        }
    }
}
