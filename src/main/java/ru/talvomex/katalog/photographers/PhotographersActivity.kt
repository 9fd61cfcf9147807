/*
 * Builds and runs the photographers screen. On creation it gets the shared photographers meta: the
 * first time, MetaRequest fetches it on a background thread and the result is kept in the
 * companion field; later creations reuse that stored value. It then calls loadPhotographers, which
 * requests photographer data for the orders read from disk and hands the response to
 * PhotographersMetaLoader. Both results come back through MutableLiveData observed with this
 * activity as lifecycle owner, so they are handled on the main thread. onCreate also wires signal
 * observers, refresh and click listeners, two blur views and keyboard hiding, and onDestroy tears
 * down the web view and empties the image cache.
 */
package ru.talvomex.katalog.photographers

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ru.talvomex.mmrs.Menu
import common.Signals

import config.RemoteConfig

import data.ImageCache
import data.MetaRequest
import photographers.api.PhotographersMeta
import data.PhotographersRequest
import data.PhotographersResponse

import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RenderScriptBlur

import kotlin.concurrent.thread

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import app.clicks.BlurAnimationUpdater

import ru.talvomex.katalog.photographers.reportaproblem.LiveDataObserver
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.MyApp
import ru.talvomex.mmrs.NotificationPermissionActivity
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getMemoryInfo
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.loadStringVar
import ru.talvomex.mmrs.readAllModelsOnDisc
import ru.talvomex.mmrs.initUIFooter
import ru.talvomex.mmrs.setValue
import ru.talvomex.mmrs.weakObserve

import views.DefaultSignalHandler
import views.FragmentBackStackListener
import views.HideKeyboardTouchListener
import views.PhotographersActionHandler
import views.PhotographersClickListener
import views.PhotographersRefreshListener
import views.PhotographersSignalHandler
import views.PhotographersStateHandler
import views.PhotographersValueHandler

class PhotographersActivity : NotificationPermissionActivity(), PhotographerSheetFragment.OnFragmentInteractionListener {

    companion object {
        /**
         * Shared by all instances. Once the MetaRequest result stores it, later creations of the
         * activity skip the request and load photographers straight away.
         */
        @JvmField
        var photographersMeta: PhotographersMeta? = null

        /**
         * Process-wide guard, so the push token check runs at most once and not on every creation
         * of the activity.
         */
        @JvmField
        var pushTokenChecked = false

        const val TAG = "CameraAR-phta"
    }

    fun onAttachedChanged() {}

    override fun onFragmentInteraction() {}

    var tickTimerStarted = false

    var active: Boolean = false

    /**
     * Assigned by PhotographersMetaLoader when the response arrives. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dataAdapter: RecyclerView.Adapter<*>
    /**
     * Created in onCreate before any load starts, so the loader can attach it to the list.
     */
    lateinit var dataManager: LinearLayoutManager
    /**
     * Set true in onCreate and cleared only when the order blur view exists, so it stays true on
     * layouts without that view.
     */
    var loading: Boolean = false

    /**
     * Cancelled in onDestroy, so coroutines launched on it end with the activity.
     */
    val scope = MainScope()

    /**
     * Called when the activity is first created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        android.util.Log.w("CameraAR-phta", "PhotographersActivity.onCreate() (${getMemoryInfo()}) $this")
        setContentView(R.layout.activity_photographers)

        if (!pushTokenChecked) {
            pushTokenChecked = true
            // Only an empty stored token triggers the update, and null is passed to it.
            if ("push_token".loadStringVar().length == 0) {
                MyApp.instance?.updatePushToken(null)
            }
        }

        dataManager = LinearLayoutManager(this)

        val pullToRefresh = findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)
        // The spinner shows at once and is turned off by PhotographersMetaLoader after the data
        // arrives.
        pullToRefresh?.isRefreshing = true

        // The observer stores the fetched meta in the companion field before loading, so the else
        // branch covers every later creation.
        if (photographersMeta == null) {
            val lang = getLocalizedString("lang")
            val reqLiveData = MutableLiveData<PhotographersMeta>()

            val fragment = MetaRequest(lang, reqLiveData)
            thread(block = fragment)

            // A null result is stored as is. PhotographersMetaLoader then builds the meta from the
            // bundled default file instead.
            val function = { photographers: PhotographersMeta? ->
                photographersMeta = photographers
                loadPhotographers()
            }

            reqLiveData.observe(this, LiveDataObserver(function))
        } else {
            loadPhotographers()
        }

        super.registerResultCallbacks()

        loading = true

        findViewById<View>(R.id.pd_webview_overlay)?.let { overlay ->
            val webview_overlay_enabled = RemoteConfig.getValue("webview_enabled")
            // Only the exact value "1" shows the overlay. Any other value, including null, hides
            // it.
            overlay.visibility = if (webview_overlay_enabled == "1") View.VISIBLE else View.GONE
        }

        // A null config value keeps the text set in the layout.
        findViewById<TextView>(R.id.pd_webview_overlay_text)?.let { label ->
            label.text = RemoteConfig.getValue("webview_overlay_text") ?: label.text
        }

        Signals.pendingToggle.weakObserve(this, PhotographersSignalHandler(this, 0))
        Signals.pendingState.weakObserve(this, PhotographersSignalHandler(this, 1))
        Signals.progressText.weakObserve(this, PhotographersValueHandler(this, 1))
        Signals.progressDisabled.weakObserve(this, PhotographersStateHandler(0, this))
        Signals.progressBack.weakObserve(this, PhotographersActionHandler(this, 0))
        Signals.progressError.weakObserve(this, PhotographersSignalHandler(this, 2))
        Signals.progressMessage.weakObserve(this, PhotographersValueHandler(this, 2))
        Signals.progressButtonDisabled.weakObserve(this, PhotographersStateHandler(1, this))
        Signals.blurShow.weakObserve(this, PhotographersActionHandler(this, 1))
        Signals.backPressed.weakObserve(this, DefaultSignalHandler())
        Signals.menuClick.weakObserve(this, PhotographersValueHandler(this, 0))

        val onClickListener = PhotographersClickListener(this)
        findViewById<View>(R.id.progress_button)?.setOnClickListener(onClickListener)

        val onRefreshListener = PhotographersRefreshListener(this)
        // One listener serves both the list and the web view pull-to-refresh layouts.
        findViewById<SwipeRefreshLayout>(R.id.pullToRefresh)?.setOnRefreshListener(onRefreshListener)
        findViewById<SwipeRefreshLayout>(R.id.pullToRefreshWebView)?.setOnRefreshListener(onRefreshListener)

        val decorView = window.decorView
        val rootView = decorView.findViewById<ViewGroup>(R.id.photographers_container)
        val windowBackground: Drawable? = decorView.background

        // Both blur views render the photographers container, cleared with the window background.
        // The main one starts at radius 1, which animateBlur later raises to 20. The order blur
        // view stays fixed at 20.
        rootView?.let { viewGroup ->
            val photographersBlurView = findViewById<BlurView>(R.id.photographers_blurView)
            photographersBlurView.setupWith(viewGroup)
                .setFrameClearDrawable(windowBackground)
                .setBlurAlgorithm(RenderScriptBlur(this))
                .setBlurRadius(1f)
                .setBlurAutoUpdate(true)
                .setHasFixedTransformationMatrix(true)

            val blurViewByOrder = findViewById<BlurView>(R.id.blurViewByOrder)
            if (blurViewByOrder != null) {
                blurViewByOrder.setupWith(viewGroup)
                    .setFrameClearDrawable(windowBackground)
                    .setBlurAlgorithm(RenderScriptBlur(this))
                    .setBlurRadius(20f)
                    .setBlurAutoUpdate(true)
                    .setHasFixedTransformationMatrix(true)

                val webView = findViewById<WebView>(R.id.wv_webview)
                findViewById<TextView>(R.id.photographers_text_version)?.let { tv ->
                    tv.text = "v31.39b268-release"
                    tv.visibility = View.VISIBLE
                    // The label is made visible but fully transparent, so it takes up layout space
                    // without being seen.
                    tv.alpha = 0.0f
                }

                loading = false
            }
        }

        Signals.photographersLoaded.setValue(false)

        initUIFooter(arrayOf(Menu.CONTACTS))

        val photographersRoot = findViewById<View>(R.id.photographersRoot)
        // Installs the keyboard-hiding listener on the whole view tree under the root.
        setupHideKeyboard(photographersRoot)

        supportFragmentManager.addOnBackStackChangedListener(FragmentBackStackListener(this))

        Signals.photographersState.setValue(mapOf(Signals.photographersActive to false))
    }

    override fun onDestroy() {
        super.onDestroy()

        scope.cancel()

        val pullToRefreshWebView = findViewById<SwipeRefreshLayout>(R.id.pullToRefreshWebView)
        pullToRefreshWebView?.visibility = View.GONE

        val webView = findViewById<WebView>(R.id.wv_webview)
        // pauseTimers pauses timers for every web view in the process, not just this one. onResume
        // of a later instance restarts them with resumeTimers. The view must not be used after
        // destroy().
        webView?.let {
            it.clearHistory()
            it.clearCache(true)
            it.clearHistory()
            it.onPause()
            it.removeAllViews()
            it.pauseTimers()
            it.destroy()
        }

        // Empties the shared image cache when the screen goes away.
        ImageCache.cache.evictAll()

        android.util.Log.w("CameraAR-phta", "PhotographersActivity.onDestroy() (${getMemoryInfo()}) $this")
    }

    override fun onPause() {
        super.onPause()

        android.util.Log.w("CameraAR-phta", "PhotographersActivity.onPause() $this")
    }

    override fun onResume() {
        super.onResume()

        // The timers may have been paused process-wide by an earlier instance's onDestroy, so they
        // are resumed here.
        findViewById<WebView>(R.id.wv_webview)?.resumeTimers()

        android.util.Log.w("CameraAR-phta", "PhotographersActivity.onResume() $this")
    }

    override fun onStart() {
        super.onStart()

        android.util.Log.w("CameraAR-phta", "PhotographersActivity.onStart() (${getMemoryInfo()}) $this")
    }

    override fun onStop() {
        super.onStop()

        android.util.Log.w("CameraAR-phta", "PhotographersActivity.onStop() (${getMemoryInfo()}) $this")
    }

    /**
     * Recurses depth-first through the tree. Every view that is not an EditText gets the touch
     * listener, and the children of every ViewGroup are visited in turn.
     */
    @SuppressLint("ClickableViewAccessibility")
    fun setupHideKeyboard(view: View) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            view.setOnTouchListener(HideKeyboardTouchListener(this))
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupHideKeyboard(innerView)
            }
        }
    }

    /**
     * Each order on disk contributes its company id to the list that filters the response, and the
     * integer part of its QR id to the request. The response reaches PhotographersMetaLoader on
     * the main thread through the observer.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun loadPhotographers() {
        val orders = this@PhotographersActivity.readAllModelsOnDisc()

        val photographerIds = orders.map {
            it.meta.companyId.toString()
        }

        val photoIDs = orders.map {
            (it.meta.id.getIntPartOfQR())
        }.toIntArray()

        android.util.Log.w("CameraAR-phta", "requestPhotographerMeta photoIDs: $photoIDs")

        val reqLiveDataPhotographer = MutableLiveData<PhotographersResponse>()

        // comma-separated list of photo ids
        var photosStr = ""

        // Each id is prefixed with a comma and the leading comma is then trimmed. For example, ids
        // 12 and 34 give ",12,34" and then "12,34". With no orders the string stays empty.
        for (photo in photoIDs) {
            photosStr += ",$photo"
        }
        photosStr = photosStr.trimStart(',')

        val fragPhotographerReq = PhotographersRequest(photosStr, reqLiveDataPhotographer)
        thread(block = fragPhotographerReq)

        val functionObserver = PhotographersMetaLoader(photographerIds, this)
        reqLiveDataPhotographer.observe(this, LiveDataObserver(functionObserver))
    }

    /**
     * Shows the main blur view and animates its radius from 1, the value set in onCreate, to 20
     * over 300 ms.
     */
    fun animateBlur() {
        val blurView = findViewById<BlurView>(R.id.photographers_blurView)
        blurView.visibility = View.VISIBLE

        ValueAnimator.ofFloat(1f, 20f).apply {
            duration = 300
            addUpdateListener(BlurAnimationUpdater(blurView))
        }.start()
    }
}
