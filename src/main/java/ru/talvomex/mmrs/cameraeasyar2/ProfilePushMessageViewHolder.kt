/*
 * Shows a profile push-message card over the camera screen and keeps it in step with the host
 * activity. The constructor binds click listeners, push-message signal observers and an image
 * loader to the host FragmentActivity. updateView in the companion is the entry point for data: it
 * writes a ProfileData's title, message, initials and image into the item view, then fades the
 * card in. onStateChanged fades the card out on ON_STOP. reload2 builds a metaIds filter from
 * models stored on disk, requests company profiles, saves a successful response as JSON and
 * indexes the profiles by company id in profilesById.
 */
package ru.talvomex.mmrs.cameraeasyar2

import ru.talvomex.mmrs.R
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import app.camera.AvatarBinder
import app.camera.MarkerSignalObserver
import app.camera.PictureLoadTask
import app.camera.PushPromptObserver
import app.camera.SignalObserver2
import app.camera.VisibilityRunnable2
import app.activation.BuildType
import config.Signal
import api.model.ImageLoader
import kotlinx.coroutines.launch
import app.listeners.MultiActionClickListener
import app.listeners.ProfileClickListener
import app.profiles.CompanyProfileCache
import app.profiles.JsonHolder
import app.profiles.ProfileData
import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.DialogManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getFilesDirFile
import ru.talvomex.mmrs.getInitials
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.readAllModelsOnDisc
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.weakObserve
import ru.talvomex.mmrs.writeFileText

/**
 * Its state (profileId, photoUrl, photoTitle, profile, imageLoader) is written by updateView and
 * read by the observers and listeners that receive this holder.
 */
class ProfilePushMessageViewHolder(val itemView: View) : LifecycleEventObserver {
    var profileSource: Job? = null
    /**
     * Filled only by reload2, keyed by positive company id, and cleared at the start of each
     * reload.
     */
    val profilesById: MutableMap<Int, ProfileData> = mutableMapOf()
    var photoUrl: String? = null
    private var photoTitle: String = ""
    var profile: ProfileData? = null
    /**
     * Starts at -1, so the first updateView call always binds, even for a profile whose id is null
     * and is therefore compared as 0.
     */
    var profileId: Int = -1

    var imageLoader: ImageLoader? = null

    /**
     * Everything is wired only when the view's context is a FragmentActivity. Otherwise
     * imageLoader stays null and every later loader call through ?. is skipped.
     */
    init {
        val activity = itemView.context as? FragmentActivity
        if (activity != null) {
            itemView.findViewById<View>(R.id.push_positive).setOnClickListener(MultiActionClickListener(2, this))
            itemView.setOnClickListener(ProfileClickListener(6, this))
            Signal.PUSH_MESSAGE_UPDATE.weakObserve(activity, MarkerSignalObserver(this, activity, this))
            Signal.PUSH_MESSAGE_HIDE.weakObserve(activity, SignalObserver2(2, this))
            Signal.PUSH_MESSAGE_SHOW.weakObserve(activity, PushPromptObserver(this, activity, this))

            val pushImageObserver = AvatarBinder(this)

            imageLoader = ImageLoader(itemView.context, null, null).apply {
                observe(activity, pushImageObserver)
            }
        }
    }

    /**
     * On ON_STOP the card shrinks to 0.95 scale and fades to 0 over 200 ms, and the end action
     * sets it to INVISIBLE. Cancelling first stops any fade-in still running, and every other
     * event is ignored.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_STOP -> {
                itemView.animate().apply {
                    cancel()
                    setDuration(200L)
                    alpha(0f)
                    scaleX(0.95f)
                    scaleY(0.95f)
                    withEndAction(VisibilityRunnable2(itemView, View.INVISIBLE))
                }
            }
            else -> {}
        }
    }

    fun reload2() {
        val fragmentActivity = itemView.context as? FragmentActivity ?: return
        // One order id per meta entry; negative ids are not valid
        val metaIds = fragmentActivity.readAllModelsOnDisc().associate {
            it.meta.id to it.meta.id.getIntPartOfQR()
        }.values.filter {
            it >= 0
        }.joinToString(",")
        // For example, ids that parse to 12, -1 and 40 give "12,40". The string is empty when no
        // id is non-negative.
        Log.w("CameraAR-ppmvh", "reload() metaIds: \"$metaIds\"")
        profilesById.clear()
        val profiles = CompanyProfileCache(fragmentActivity)
        // Each call creates a new cache and registers a new observer on it. A null response is
        // ignored.
        profiles.result.observe(fragmentActivity) { response ->
            val it = response ?: return@observe
            // An error that is null or empty counts as success. The response is written to
            // profilesDir/profilesKey.json, and its profiles are indexed.
            if (it.error.isNullOrEmpty()) {
                val fileName = "${ProfileDataResponse.profilesDir}/${ProfileDataResponse.profilesKey}.json"
                val content = JsonHolder.json.encodeToString(ProfileDataResponse.serializer(), it)
                writeFileText(
                    fileName,
                    content
                )

                getFilesDirFile(null, fileName)

                // A null companyId becomes 0 and is skipped, so only positive ids are stored. A
                // later profile with the same id overwrites an earlier one.
                it.profiles?.forEach { item ->
                    val id = item.companyId ?: 0
                    if (id > 0)
                        profilesById[id] = item
                }
            } else {
                // On failure, non-release builds show a dialog with the url, filter, extra params
                // and error text. Release builds only log them.
                val requestInfo = "url: \"${profiles.url}\"\n" +
                        "body: \"${profiles.filter}\"\n" +
                        "headers: ${profiles.extraParams}\n\n"
                if (QrActivator.buildType != BuildType.RELEASE)
                    DialogManager.showDialog(DialogManager(
                        fragmentActivity
                    ), 0, "Error request profiles", requestInfo + it.error)
                else
                    Log.e("CameraAR-ppmvh", "Error request profiles\n $requestInfo${it.error}")
            }
        }
        // Runs after the observer is registered. For example, the filter is
        // "metaIds=12,40&page=0&perPage=100", or "page=0&perPage=100" when no ids were found. Only
        // the first page of 100 profiles is requested.
        profiles.run(
            filter = (if (metaIds.isEmpty()) "" else "metaIds=$metaIds&") +
                    "page=0&perPage=100")
    }

    companion object {
        const val NO_ID = 0
        private val companyIds = mutableMapOf<Int, Int>()

        /**
         * Rebinds only when the profile id changes or the card is not visible. For example, if the
         * card is visible showing profile 7, another call with 7 does nothing, while a call with 9
         * rebinds and replays the fade-in.
         */
        @JvmStatic
        fun updateView(holder: ProfilePushMessageViewHolder, f: ProfileData) {
            if (holder.profileId != (f.profileId ?: 0) || holder.itemView.visibility != View.VISIBLE) {
                Log.w("CameraAR-ppmvh", "ProfilePushMessage.updateView(${f.profileId ?: 0} <- ${holder.profileId})")
                holder.profileId = f.profileId ?: 0
                val notificationImage = f.notificationImage
                // The notification image is preferred over the avatar for both URL and hash, and
                // each falls back to an empty string. The hash is stored as photoTitle for the
                // later loader call.
                val photoUrl = notificationImage?.getAbsoluteUrl() ?: f.avatar?.getAbsoluteUrl() ?: ""
                holder.photoUrl = photoUrl

                val photoHash = notificationImage?.hash ?: f.avatar?.hash ?: ""
                holder.photoTitle = photoHash

                holder.profile = f

                // The title falls back from notificationTitle to name. An empty title or message
                // hides its TextView instead of leaving a blank line.
                val textToShow = f.notificationTitle ?: f.name ?: ""
                holder.itemView.findViewById<TextView>(R.id.push_title)?.also {
                    it.text = textToShow
                    if (it.text.isNullOrEmpty())
                        it.visibility = View.GONE
                    else
                        it.visibility = View.VISIBLE
                }
                holder.itemView.findViewById<TextView>(R.id.push_msg)?.also {
                    it.text = f.notificationMessage ?: ""
                    if (it.text.isNullOrEmpty())
                        it.visibility = View.GONE
                    else
                        it.visibility = View.VISIBLE
                }
                // The placeholder shows the initials of the same title text and is hidden when
                // that text is empty.
                holder.itemView.findViewById<TextView>(R.id.push_image_placeholder)?.also {
                    if (textToShow.isEmpty()) {
                        it.visibility = View.GONE
                    } else {
                        it.visibility = View.VISIBLE
                        it.text = getInitials(textToShow)
                    }
                }
                // Without any image the push message is not shown
                val image = notificationImage ?: f.avatar ?: return
                // Fields set above stay updated even when the early return skips showing the card.
                val imageView =
                    holder.itemView.findViewById<ImageView>(R.id.push_image)
                if (imageView != null) {
                    // A width of zero means the view is not laid out yet, so loading is posted to
                    // run later through PictureLoadTask. Otherwise the requested size is a square
                    // on the larger side: a 120 x 80 view requests 120 x 120.
                    if (imageView.width > 0) {
                        Log.w(
                            "CameraAR-ppmvh",
                            "[${holder.itemView.hashCode()}] $photoUrl loading... (size: ${imageView.width} x ${imageView.height}) "
                        )

                        holder.imageLoader?.let { loader ->
                            loader.requestedWidth = maxOf(imageView.width, imageView.height)
                        }
                        holder.imageLoader?.let { loader ->
                            loader.requestedHeight = loader.requestedWidth
                            loader.load(image.url ?: "", image.hash ?: "")
                        }
                    } else {
                        imageView.post(
                            PictureLoadTask(
                                holder,
                                photoUrl,
                                imageView,
                                image
                            )
                        )
                    }
                }
                // The card starts at alpha 0 and 1.05 scale, then animates to full size over 200
                // ms. cancel() stops a running ON_STOP fade-out, so its INVISIBLE end action does
                // not fire afterwards.
                holder.itemView.visibility = View.VISIBLE
                holder.itemView.alpha = 0f
                holder.itemView.scaleX = 1.05f
                holder.itemView.scaleY = 1.05f
                holder.itemView.animate().apply {
                    cancel()
                    setDuration(200L)
                    alpha(1f)
                    scaleX(1f)
                    scaleY(1f)
                }
                // The analytics event is sent only in release builds, with the notification delay,
                // profile email and device id.
                if (QrActivator.buildType == BuildType.RELEASE) "show_push_profile".reportEvent(
                    mapOf(
                        "When_show" to f.notificationDelay.orEmpty(),
                        "info_profile" to f.email.orEmpty(),
                        "Device_ID" to holder.itemView.context.getAppDeviceId(),
                    )
                )
                holder.imageLoader?.load(photoUrl, holder.photoTitle)

                // The shown notification is logged only when both notificationId and companyId are
                // present and the context is a ComponentActivity. The coroutine is tied to that
                // activity's lifecycle scope.
                f.notificationId?.let { notificationId ->
                    f.companyId?.let { companyId ->
                        val ref = holder.itemView.context as? ComponentActivity
                        ref?.also {
                            it.lifecycleScope.launch(Dispatchers.IO) {
                                Log.w(
                                    "CameraAR-ppmvh",
                                    "[NOTIFICATION_SHOWN]\ncompanyId: \"$companyId\",\nnotificationId: \"$notificationId\""
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
