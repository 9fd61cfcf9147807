package ru.talvomex.mmrs.gallery

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import app.activation.AppConstants
import core.SignalsConstants
import app.gallery.video.CatalogObserver
import app.gallery.video.DialogObserver
import app.gallery.video.EmptyObserver
import app.gallery.video.ShareOrCameraObserver
import ru.talvomex.mmrs.NotificationPermissionActivity
import ru.talvomex.mmrs.getOrderStatus
import ru.talvomex.mmrs.hasVideoMarker
import ru.talvomex.mmrs.listOrders
import ru.talvomex.mmrs.loadOrders
import ru.talvomex.mmrs.observeSignal
import ru.talvomex.mmrs.setSignalValueDefault
import ru.talvomex.mmrs.setupPermissionViews

class GalleryActivity : NotificationPermissionActivity() {
    var adapter: GalleryDataAdapter? = null
        private set

    companion object {
        const val INITIAL_INDEX = 0
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // gallery layout
        setContentView(2080571392)

        // With no intent or no showAll extra, only orders whose status is "normal" are listed.
        val showAll = intent?.extras?.getBoolean("showAll", false) ?: false
        val models = if (showAll) {
            listOrders(this)
        } else {
            ArrayList(loadOrders(this).filter { getOrderStatus(it) == "normal" })
        }

        Log.w("papara", "isShowAll: $showAll")
        models.forEachIndexed { index, model ->
            Log.w(
                "papara",
                "[$index]{partialType: \"${getOrderStatus(model)}\", isOjivaykaClosed: ${hasVideoMarker(model)})"
            )
        }

        val dataAdapter = GalleryDataAdapter(this@GalleryActivity, models)
        // gallery list
        val listView = findViewById<ListView>(2080505874)
        listView?.adapter = dataAdapter
        // Must be set before updateEmptyView below, which reads its dataSource. While adapter is
        // null, the list counts as not empty.
        adapter = dataAdapter

        // The data adapter also receives the list's scroll events.
        listView.setOnScrollListener(dataAdapter)
        dataAdapter.loadItemViews.size

        setupPermissionViews(this, arrayOf(AppConstants.GALLERY))
        registerResultCallbacks()
        // Share taps and the camera signal use the same observer type, with index 0 for share and
        // 1 for camera.
        observeSignal("GALLERY_ITEM_SHARE_TAP", this, ShareOrCameraObserver(this, INITIAL_INDEX))
        observeSignal(SignalsConstants.DIALOG_SIGNAL, this, DialogObserver(this))
        observeSignal(SignalsConstants.EMPTY_SIGNAL, this, EmptyObserver())
        observeSignal(SignalsConstants.CATALOG_SIGNAL, this, CatalogObserver(this))
        observeSignal(SignalsConstants.CAMERA_SIGNAL, this, ShareOrCameraObserver(this, 1))
        updateEmptyView()
        setSignalValueDefault(SignalsConstants.STATE_SIGNAL, mapOf(SignalsConstants.STATE_FLAG to false))
    }

    /**
     * Every loaded item stops playback here and in onStop. onResume turns it back on, and the
     * canPlayback setter only acts when the value changes.
     */
    override fun onPause() {
        super.onPause()
        Log.e("GalleryActivity", "onPause")
        adapter?.loadItemViews?.forEach { holder ->
            holder?.pageViewController?.canPlayback = false
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e("GalleryActivity", "onPause")
        adapter?.loadItemViews?.forEach { holder ->
            holder?.pageViewController?.canPlayback = true
        }
    }

    override fun onStop() {
        super.onStop()
        Log.e("GalleryActivity", "onStop")
        adapter?.loadItemViews?.forEach { holder ->
            holder?.pageViewController?.canPlayback = false
        }
    }

    /**
     * Shows the placeholder only when the adapter exists and its data source has zero items. If
     * either view is missing, neither visibility changes.
     */
    fun updateEmptyView() {
        val isEmpty = adapter?.dataSource?.size == 0
        // empty placeholder
        (findViewById<View>(2080505880) ?: return).apply {
            val emptyView = this
            // gallery list
            val listView = this@GalleryActivity.findViewById<View>(2080505874)
            if (listView == null) {
                return
            } else {
                if (isEmpty) {
                    emptyView.visibility = View.VISIBLE
                    listView.visibility = View.GONE
                } else {
                    emptyView.visibility = View.GONE
                    listView.visibility = View.VISIBLE
                }
            }
        }
    }
}
