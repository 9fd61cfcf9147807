package ru.talvomex.mmrs.profiles

import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import base.BaseActivity
import compat.InsetsControllerImpl
import insets.InsetsControllerApi23
import insets.InsetsControllerApi26
import insets.InsetsControllerApi30
import insets.InsetsControllerBase
import insets.InsetsHelper
import app.profiles.JsonConfig
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ui.OrderHolder
import ui.PlaybackErrorListener
import unnamed.FeedbackData
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays a feedback video preview described by the JSON extra "feedbackData".
 */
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
                Log.e("CameraAR-json", "FeedbackData.fromJsonString error\n$error")
            }
        }
        // A missing or undecodable extra leaves the current feedback value unchanged.
        if (null != feedback) {
            this.feedback = feedback
        }
        val feedback2 = this.feedback
        // Stays null without feedback; both holders below are then bound with null.
        var adapterItem: ProfileAdapterItem? = null
        if (feedback2 != null) {
            val shouldLog = DebugFlags.debugEnabled

            val item = ProfileAdapterItem(108)
            item.feedbackData = feedback2
            item.branch = 1
            item.profileData = null
            item.productData = null
            adapterItem = item
        }
        // Must be assigned before the error listener copies it.
        this.textureView = findViewById<TextureView>(R.id.video_texture)
        findViewById<ViewGroup>(R.id.preview_root)?.let { root ->
            OrderHolder(root).bind(adapterItem)
        }
        findViewById<ViewGroup>(R.id.preview_error)?.let { container ->
            PlaybackErrorListener(container).apply {
                rootView = container
                textureView = this@VideoPreviewActivity.textureView
                bind(adapterItem)
            }
        }
        val currentWindow = getWindow()
        val decorView = getWindow().decorView
        val insetsHelper = InsetsHelper(decorView)
        val sdkInt = Build.VERSION.SDK_INT
        // Picks an insets controller by API level: 30+, 26–29, 23–25, or older.
        val controller: InsetsControllerImpl = if (sdkInt >= 30) {
            InsetsControllerApi30(currentWindow, insetsHelper)
        } else if (sdkInt >= 26) {
            InsetsControllerApi26(currentWindow, insetsHelper)
        } else if (sdkInt >= 23) {
            InsetsControllerApi23(currentWindow, insetsHelper)
        } else {
            InsetsControllerBase(currentWindow, insetsHelper)
        }
        controller.hideSystemBars()
        controller.setSwipeBehavior()
    }
}
