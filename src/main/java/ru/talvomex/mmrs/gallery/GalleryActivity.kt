/*
 * Shows the models saved on disc as a scrolling list and keeps their video playback in step with
 * the screen's lifecycle. On create it reads the models, keeps only those whose order status is
 * "normal" unless the launching intent sets showAll, wraps them in a GalleryDataAdapter that also
 * acts as the list's scroll listener, and subscribes observers to the share, dialog, empty,
 * catalog and camera signals. The adapter's holders are shared state: pause and stop set
 * canPlayback to false on each holder's pager, and resume sets it back to true. Permission results
 * go to whichever listener the save button last stored, and updateEmptyView swaps the list for a
 * placeholder when there is nothing to show.
 */
package ru.talvomex.mmrs.gallery

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ListView
import androidx.core.app.ActivityCompat
import app.activation.AppConstants
import core.SignalsConstants
import app.gallery.video.CatalogObserver
import app.gallery.video.DialogObserver
import app.gallery.video.EmptyObserver
import app.gallery.video.ShareOrCameraObserver
import app.camera.hasVideoMarker
import ru.talvomex.mmrs.NotificationPermissionActivity
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getOrderStatus
import ru.talvomex.mmrs.initUIFooter
import ru.talvomex.mmrs.readAllModelsOnDisc
import ru.talvomex.mmrs.setValue
import ru.talvomex.mmrs.weakObserve

class GalleryActivity : NotificationPermissionActivity() {
    /**
     * Set once in onCreate and null before that, so the lifecycle methods and updateEmptyView
     * reach it through safe calls.
     */
    var adapter: GalleryDataAdapter? = null
        private set

    companion object {
        const val INITIAL_INDEX = 0
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // gallery layout
        setContentView(R.layout.gallery_activity)

        // A missing intent or extras counts as false, so the filtered list is the default.
        val showAll = intent?.extras?.getBoolean("showAll", false) ?: false
        val models = if (showAll) {
            readAllModelsOnDisc()
        } else {
            // For example, if two of three models have status "normal", the list holds those two.
            ArrayList(readAllModelsOnDisc().filter { getOrderStatus(it) == "normal" })
        }

        Log.w("papara", "isShowAll: $showAll")
        // Logs each model's index, order status and video marker; the list itself is not changed.
        models.forEachIndexed { index, model ->
            Log.w(
                "papara",
                "[$index]{partialType: \"${getOrderStatus(model)}\", isOjivaykaClosed: ${model.hasVideoMarker()})"
            )
        }

        val dataAdapter = GalleryDataAdapter(this@GalleryActivity, models)
        // gallery list
        val listView = findViewById<ListView>(R.id.galleryList)
        listView?.adapter = dataAdapter
        adapter = dataAdapter

        // The adapter is also the scroll listener, so it gets the list's scroll events directly.
        listView.setOnScrollListener(dataAdapter)
        dataAdapter.holders.size

        initUIFooter(arrayOf(AppConstants.GALLERY))
        registerResultCallbacks()
        "GALLERY_ITEM_SHARE_TAP".weakObserve(this, ShareOrCameraObserver(this, INITIAL_INDEX))
        SignalsConstants.DIALOG_SIGNAL.weakObserve(this, DialogObserver(this))
        SignalsConstants.EMPTY_SIGNAL.weakObserve(this, EmptyObserver())
        SignalsConstants.CATALOG_SIGNAL.weakObserve(this, CatalogObserver(this))
        SignalsConstants.CAMERA_SIGNAL.weakObserve(this, ShareOrCameraObserver(this, 1))
        // Runs after the adapter is set, because it reads the adapter's data source size to choose
        // between the list and the placeholder.
        updateEmptyView()
        SignalsConstants.STATE_SIGNAL.setValue(mapOf(SignalsConstants.STATE_FLAG to false))
    }

    override fun onPause() {
        super.onPause()
        Log.e("GalleryActivity", "onPause")
        // Holders may be null, so each one is checked. Setting canPlayback to false makes the
        // pager pause the video on its selected page.
        adapter?.holders?.forEach { holder ->
            holder?.pageViewController?.canPlayback = false
        }
    }

    override fun onResume() {
        super.onResume()
        Log.e("GalleryActivity", "onPause")
        // Only pagers whose canPlayback actually changes react, because the setter ignores a value
        // equal to the current one.
        adapter?.holders?.forEach { holder ->
            holder?.pageViewController?.canPlayback = true
        }
    }

    override fun onStop() {
        super.onStop()
        Log.e("GalleryActivity", "onStop")
        adapter?.holders?.forEach { holder ->
            holder?.pageViewController?.canPlayback = false
        }
    }

    /** The save button's wait for the storage permission (request 334), set while it asks. */
    var permissionResultListener: ActivityCompat.OnRequestPermissionsResultCallback? = null

    /**
     * Every result is passed on, whatever its request code, to the listener the save button
     * stored; if none is set, nothing more happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionResultListener?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    fun updateEmptyView() {
        // A null adapter or data source compares as not equal to 0, so isEmpty is false and the
        // list stays visible.
        val isEmpty = adapter?.dataSource?.size == 0
        // empty placeholder
        (findViewById<View>(R.id.galleryEmptyView) ?: return).apply {
            val emptyView = this
            // gallery list
            val listView = this@GalleryActivity.findViewById<View>(R.id.galleryList)
            if (listView == null) {
                return
            } else {
                // Exactly one of the two views ends up visible; GONE also takes the hidden one out
                // of the layout.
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
