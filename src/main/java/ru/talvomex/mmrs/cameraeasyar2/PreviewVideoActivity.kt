/*
 * Shows a recorded video for upload: onCreate finds the hosted PreviewVideoCaptureFragment, hands
 * it the path from the intent's "file" extra, and binds a new UploadPreviewHolder over the
 * fragment view's container. That holder gets upload data built from the path and a company id.
 * The binding is skipped when the fragment is missing, is of another type, or has no view yet.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import android.os.Bundle
import android.view.View

import base.BaseActivity

import app.camera.UploadVideoViewState
import app.camera.UploadPreviewHolder
import app.camera.UploadVideoData
import app.camera.UploadViewData

import ru.talvomex.mmrs.loadVar
import ru.talvomex.mmrs.readAllModelsOnDisc
import ru.talvomex.mmrs.saveVar

class PreviewVideoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview_photo)

        val host = supportFragmentManager.findFragmentById(R.id.previewVideoFragment)

        if (host != null) {
            val vf: PreviewVideoCaptureFragment = host as? PreviewVideoCaptureFragment ?: return
            val dataPath: String? = intent?.getStringExtra("file")
            vf.videoPath = dataPath
            // A missing extra gives an empty name, so the companion data file name becomes ".txt".
            val fileName = dataPath ?: ""
            vf.view?.let { v ->
                val context = v.context
                v.findViewById<View>(R.id.container)?.let {
                    vf.mediaHelper = UploadPreviewHolder(it).apply {
                        this.lastTimestamp = 1L
                    }
                    vf.mediaHelper?.bind(
                        UploadViewData(UploadVideoViewState.DEFAULT).apply {
                            this.profile = null
                            this.uploadData = UploadVideoData(fileName, "$fileName.txt", null, run {
                                // Without a saved company id, take the one of the first stored order and remember it
                                val savedCompanyId = 0.loadVar("companyId")
                                // This falls back to 0 when no model is on disc or the first one
                                // has no meta or company id.
                                val companyId = context.readAllModelsOnDisc().firstOrNull()?.meta?.companyId ?: 0
                                if(savedCompanyId == 0) companyId.saveVar("companyId")
                                // For example, a saved 0 with a first model id of 7 stores and
                                // uses 7, while a saved 3 is used as it is.
                                if(savedCompanyId == 0) companyId else savedCompanyId
                            })
                        }
                    )
                }
            }
        }
    }
}
