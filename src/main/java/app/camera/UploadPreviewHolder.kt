/*
 * RecyclerView holder for an upload preview row. On the first bind it wires listeners and an image
 * loader; every bind then sets frame visibility and the title from the upload state. The profile
 * comes from viewData, else the catalog cache, else a CatalogLoader request whose result redraws
 * the preview. While the state is UPLOADING, a coroutine in the activity's lifecycleScope polls
 * the matching UploadTask and refreshes the progress ring and text at most every 500 ms. Each bind
 * cancels the previous poll.
 */
package app.camera

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import api.model.ImageLoader
import app.listeners.ActionClickListener
import app.listeners.ProfileClickListener
import app.profiles.CatalogLoader
import app.profiles.ProfileDataResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getInitials
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.view.BlueButton
import ru.talvomex.mmrs.view.RadialProgressBar
import ru.talvomex.mmrs.view.StarsView

class UploadPreviewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {
    /**
     * Guards one-time setup: listeners and the image loader are created only on the first bind,
     * and later binds reuse them.
     */
    private var bound: Boolean = false;
    public var viewData: UploadViewData? = null
    /**
     * URL of the last avatar requested, so rebinding with the same URL does not reload it.
     */
    private var lastThumbnailKey: String? = null
    /**
     * ImageLoader created on the first bind; avatar loads go through it, and it stays null if the
     * context is not a FragmentActivity.
     */
    var ratingSource: ImageLoader? = null
    /**
     * Time of the last progress redraw, used to throttle redraws to one per 500 ms.
     */
    var lastUpdateMillis: Long = 0
    var lastTimestamp: Long = 0
    /**
     * Current progress polling coroutine; cancelled and replaced on every bind.
     */
    private var pollJob: Job? = null

    fun bind(data: UploadViewData?) {
        viewData = data
        // bound is set before the context check, so with a non-FragmentActivity context setup is
        // skipped and never retried.
        if (!bound) {
            bound = true
            (rootView.context as? FragmentActivity)?.let { fragmentActivity ->
                val imageLoader = ImageLoader(fragmentActivity, rootView.getWidth(), rootView.getHeight()
                )
                imageLoader.observe(fragmentActivity, Observer(AvatarLoadCallback(this)))
                ratingSource = imageLoader

                // The star, upload button and info text listeners each receive this holder.
                rootView.findViewById<StarsView>(R.id.rating)?.onStarsChange = StarRatingCallback(this)
                rootView.findViewById<BlueButton>(R.id.upload_btn)?.setOnClickListener(
                    ProfileClickListener(
                        7,
                        this
                    )
                )
                rootView.findViewById<View>(R.id.upload_limited_info_txt)?.setOnClickListener(
                    ActionClickListener(4, this)
                )

                // The only call passing true, so a missing profile can start a catalog request
                // only during first-time setup.
                bindPreview(true)
            }
        }
        // Missing data or a missing company id falls back to 0.
        val intValue = viewData?.uploadData?.companyId ?: 0

        val cached = CatalogLoader.CatalogCache.loadFromCache(intValue)
        val profile = viewData?.profile ?: cached?.profile ?: cached?.profiles?.firstOrNull()
        // 8 is View.GONE and 0 is View.VISIBLE. The row hides only when there is neither a profile
        // nor a company id, e.g. profile null and id 0.
        rootView.setVisibility(
            if (profile == null && intValue == 0) 8 else 0
        )

        // 4 is View.INVISIBLE. The loading frame shows only in DEFAULT or DEFAULT_LOCK; a null
        // state matches neither, so the frame hides.
        rootView.findViewById<View>(R.id.loading_progress_frame)?.setVisibility(
            if (viewData?.state != UploadVideoViewState.DEFAULT && viewData?.state != UploadVideoViewState.DEFAULT_LOCK) 4 else 0
        )

        rootView.findViewById<View>(R.id.progress_frame)?.setVisibility(
            if (viewData?.state == UploadVideoViewState.UPLOADING) {
                0
            } else {
                4
            }
        )

        rootView.findViewById<View>(R.id.success_frame)?.setVisibility(
            if (viewData?.state == UploadVideoViewState.SUCCESS) {
                0
            } else {
                4
            }
        )

        rootView.findViewById<TextView>(R.id.progress_success_title)?.setText(
            when ((viewData?.state ?: UploadVideoViewState.DEFAULT).ordinal) {
                0, 1 -> getLocalizedString("preview_video_title1")
                2 -> getLocalizedString("preview_video_title2")
                3 -> getLocalizedString("preview_video_title3")
                else -> throw NoWhenBranchMatchedException()
            }
        )

        // The button state depends on viewData, so it is refreshed after viewData is replaced.
        updateRatingButton()
        // false only redraws from viewData or the cache and never starts a request.
        bindPreview(false)
        // Stops any poll left from an earlier bind, because the holder may now show a different
        // item.
        pollJob?.cancel()
        pollJob = null
        if (viewData?.state == UploadVideoViewState.UPLOADING) {
            val radialProgressBar = rootView.findViewById<RadialProgressBar>(R.id.loading_view)
            val textView = rootView.findViewById<TextView>(R.id.progress_text)
            // Launching needs a FragmentActivity context; otherwise pollJob stays null and
            // progress is not shown.
            pollJob = (rootView.context as? FragmentActivity)?.lifecycleScope?.launch {
                // Poll the upload progress while the holder shows an uploading state
                while (isActive && viewData?.state == UploadVideoViewState.UPLOADING) {
                    val uploadVideoRequest =
                        viewData?.uploadData?.taskId?.let { UploadTask.tasks[it] }
                    if (uploadVideoRequest != null) {
                        val now = System.currentTimeMillis()
                        // Throttles redraws while polling every 24 ms. With lastUpdateMillis 0 the
                        // first poll always redraws; after a redraw at 1000, the next comes only
                        // once now passes 1500.
                        if (now - lastUpdateMillis > 500L) {
                            radialProgressBar?.setProgress(uploadVideoRequest.progress.toInt(), true)
                            textView?.setText(
                                getLocalizedString("preview_upload_progress_text")
                                    .replace("%progress%", "${uploadVideoRequest.progress.toInt()}")
                            )
                            lastUpdateMillis = now
                        }
                        lastTimestamp = now
                    }

                    delay(24L)
                }
            }
        }
    }

    /**
     * Enables the button only in DEFAULT state (null counts as DEFAULT) with a star value above 0.
     * Other states disable it and let it show its progress bar.
     */
    fun updateRatingButton() {
        rootView.findViewById<StarsView>(R.id.rating)?.let { starsView ->
            rootView.findViewById<BlueButton>(R.id.upload_btn)?.let { blueButton ->
                if ((viewData?.state ?: UploadVideoViewState.DEFAULT) == UploadVideoViewState.DEFAULT) {
                    blueButton.showProgressBarWhenDisabled = false
                    blueButton.isEnabled = starsView.value > 0.0f
                } else {
                    blueButton.showProgressBarWhenDisabled = true
                    blueButton.isEnabled = false
                }
            }
        }
    }


    /**
     * Resolves the profile in the same order as bind, then fills the header, initials and avatar.
     * With requestIfMissing, no profile and a nonzero company id, it also requests the catalog.
     */
    fun bindPreview(requestIfMissing: Boolean) {
        val intValue = viewData?.uploadData?.companyId ?: 0

        val cached = CatalogLoader.CatalogCache.loadFromCache(intValue)
        val profile =
            viewData?.profile ?: cached?.profile ?: cached?.profiles?.firstOrNull()
        if (profile == null && requestIfMissing && intValue != 0) {
            (rootView.context as? FragmentActivity)?.let { fragmentActivity ->
                val catalogLoader = CatalogLoader(fragmentActivity)
                catalogLoader.result.observe(fragmentActivity, Observer { response: ProfileDataResponse? ->
                    response ?: return@Observer
                    when (response.internalStatus) {
                        // Status 1 stores the profile and redraws with false, so a result can
                        // never start another request.
                        1 -> {
                            viewData?.profile = response.profile
                            if (viewData?.profile != null) {
                                bindPreview(false)
                            }
                        }

                        // Status 3 shows an error dialog with the response's error text and a
                        // no-op action. Other statuses are ignored.
                        3 -> {
                            DialogManager.showDialog(
                                DialogManager(fragmentActivity),
                                0,
                                getLocalizedString("error"),
                                response.error.toString(),
                                EmptyAction,
                                0.0
                            )
                        }
                    }
                })
                // Requests the company by id, e.g. companyId 15 sends id "15".
                catalogLoader.run(listOf("id" to intValue.toString()))
            }
        }
        // The info text shows only when a profile name exists.
        rootView.findViewById<View>(R.id.upload_limited_info_txt)?.setVisibility(
            if (profile?.name == null) 8 else 0
        )

        rootView.findViewById<View>(R.id.profile_header)?.let { view ->
            view.setVisibility(if (profile?.name != null) 0 else 8)
            // An empty name hides the title even when the header is visible.
            view.findViewById<TextView>(R.id.profile_title)?.apply {
                val str = profile?.name ?: ""
                if (str.isEmpty()) {
                    setVisibility(View.GONE)
                } else {
                    setVisibility(View.VISIBLE)
                    setText(str)
                }
            }
        }
        rootView.findViewById<TextView>(R.id.profile_img_short)?.let { textView ->
            val name = profile?.name ?: ""
            if (name.isEmpty()) {
                textView.setVisibility(View.GONE)
            } else {
                textView.setVisibility(View.VISIBLE)
                textView.text = getInitials(name)
            }
        }
        rootView.findViewById<ImageView>(R.id.upload_example_avatar)?.let { imageView ->
            profile?.avatar?.let { avatar ->
                val absoluteUrl = avatar.getAbsoluteUrl()
                // The URL is recorded before the post, so repeated binds queue only one load per
                // URL change.
                if (absoluteUrl != null && lastThumbnailKey != absoluteUrl) {
                    lastThumbnailKey = absoluteUrl

                    val hash = avatar.hash ?: ""
                    // Posted to the image view's queue; if ratingSource is null, nothing loads.
                    imageView.post {
                        ratingSource?.load(absoluteUrl, hash)
                    }
                }
            }
        }
    }


    companion object {
        /**
         * 0 is the company id value that bind and bindPreview treat as no company.
         */
        const val NO_ID: Int = 0
    }

}
