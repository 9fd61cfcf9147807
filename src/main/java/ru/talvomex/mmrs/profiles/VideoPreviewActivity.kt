/*
 * Shows a full-screen preview driven by a FeedbackData JSON string passed in the "feedbackData"
 * extra. onCreate decodes it and wraps it in a ProfileAdapterItem of type 108 with branchRaw 1 and
 * no profile or product data. That item is bound to an OrderHolder on preview_root and to a
 * PlaybackErrorListener on preview_error, which also gets the video TextureView. When the extra is
 * absent or fails to decode, both are bound with a null item. The system bars are then hidden.
 */
package ru.talvomex.mmrs.profiles

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import base.BaseActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.activation.AppConstants
import app.profiles.JsonConfig
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import app.profile.ui.OrderHolder
import app.profile.ui.PlaybackErrorListener
import unnamed.FeedbackData
import java.util.concurrent.CopyOnWriteArrayList

class VideoPreviewActivity : BaseActivity() {
    var feedback: FeedbackData? = null
    var textureView: TextureView? = null
    private val listeners: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.video)
        val json = JsonConfig.json
        val extras = getIntent().extras
        val extraString = extras?.getString("feedbackData")
        var feedback: FeedbackData? = null
        extraString?.let {
            try {
                feedback = json.decodeFromString(FeedbackData.Companion.serializer(), it)
            } catch (error: Exception) {
                // A decode failure is only logged; the screen still opens, with a null item.
                Log.e("CameraAR-json", "FeedbackData.fromJsonString error\n$error")
            }
        }
        // The field is assigned only after a successful decode.
        if (null != feedback) {
            this.feedback = feedback
        }
        val feedback2 = this.feedback
        var adapterItem: ProfileAdapterItem? = null
        if (feedback2 != null) {
            val shouldLog = AppConstants.isDebug

            val item = ProfileAdapterItem(108)
            item.feedbackData = feedback2
            item.branchRaw = 1
            item.profileData = null
            item.productData = null
            adapterItem = item
        }
        // The texture view is looked up before the error listener is built, because that listener
        // is given this view.
        this.textureView = findViewById<TextureView>(R.id.video_texture)
        findViewById<ViewGroup>(R.id.preview_root)?.let { root ->
            OrderHolder(root).bind(adapterItem)
        }
        findViewById<ViewGroup>(R.id.preview_error)?.let { container ->
            PlaybackErrorListener(container).apply {
                this.container = container
                textureView = this@VideoPreviewActivity.textureView
                bind(adapterItem)
            }
        }
        val currentWindow = getWindow()
        val decorView = getWindow().decorView
        val controller = WindowInsetsControllerCompat(currentWindow, decorView)
        controller.hide(WindowInsetsCompat.Type.systemBars())
        // Hidden bars reappear for a moment when the user swipes from a screen edge, then hide
        // again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
