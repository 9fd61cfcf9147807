/*
 * Binds one profile into a list row and opens that profile's screen when a media item in the row
 * is tapped. bind fills the title, rating, stars, client count, a horizontal media carousel, the
 * initials and the avatar slot from a ProfileData. On the first bind with a ComponentActivity
 * context it also attaches an ImageLoader observer and a touch listener, which then stay with the
 * holder. Carousel clicks call onItemClick with whatever currentItem holds at click time. A
 * companion flag shared by every row lets only one open run at a time, from the tap until the
 * launch coroutine finishes.
 */
package ru.talvomex.mmrs.profiles

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activation.BuildType
import animation.EaseInterpolator
import ru.talvomex.mmrs.animations.Ease
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import api.model.ImageLoader
import app.profiles.ProfileData
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.getAppDeviceId
import ru.talvomex.mmrs.getInitials
import ru.talvomex.mmrs.vibrate
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.reportEvent
import ru.talvomex.mmrs.view.StarsView
import app.profile.ui.AvatarLoadCallback
import app.profile.ui.AvatarSizeUpdater
import app.profile.ui.BaseViewHolder
import app.profile.ui.ProfileTouchListener
import app.profile.ui.groupThousands
import app.profile.ui.russianPlural

internal class ProfilesItemViewHolder(view: View) : BaseViewHolder(view) {

    lateinit var container: ViewGroup
    /**
     * Last bound profile id, or -1 when that profile had none; bind compares it only against
     * non-null ids.
     */
    var profileId: Int = 0
    /**
     * Holds the avatar's absolute URL, or an empty string when the profile has no avatar.
     */
    var profileName: String = ""
    /**
     * Guards the one-time setup in bind, so each holder creates one ImageLoader and adds one touch
     * listener however often it is rebound.
     */
    private var lifecycleObserved = false
    var measuredSignal: ImageLoader? = null
    /**
     * Updated on every bind; the carousel click lambdas read it when the click happens, so a
     * recycled row opens the profile it was bound to last.
     */
    var currentItem: ProfileData? = null

    override fun bind(profile: ProfileData) {
        val itemInt = profile.profileId
        // Rebinding the same profile is skipped; profiles without an id are always bound
        if (itemInt != null) {
            if (itemInt == profileId) {
                return
            }
        }
        profileId = itemInt ?: -1

        profileName = profile.avatar?.getAbsoluteUrl() ?: ""

        currentItem = profile

        val existingContainer = container
        if (!lifecycleObserved) {
            val ctx = existingContainer.context
            // Setup needs a ComponentActivity as lifecycle owner; with any other context the flag
            // stays false and setup is tried again on the next bind.
            val activity = ctx as? ComponentActivity
            if (activity != null) {
                lifecycleObserved = true
                // The loader is sized from the container's width and height as they are at this
                // first bind, and it is observed for the activity's lifecycle.
                val signal = ImageLoader(activity, existingContainer.width, existingContainer.height)
                val observer = AvatarLoadCallback(this)
                signal.observe(activity) {
                    observer(it)
                }
                measuredSignal = signal
                val recycler = existingContainer.findViewById<RecyclerView>(R.id.info_media)
                recycler?.addOnItemTouchListener(ProfileTouchListener(this))
            }
        }

        existingContainer.findViewById<TextView>(R.id.info_title)?.apply {
            text = profile.name
            visibility = if (profile.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        existingContainer.findViewById<TextView>(R.id.info_rating)?.apply {
            // Locale.US keeps a dot as the decimal separator; for example 4.56 gives "4.6" and a
            // missing rating gives "0.0".
            text = String.format(Locale.US, "%3.1f", profile.star ?: 0f)
        }

        existingContainer.findViewById<StarsView>(R.id.stars)?.value = profile.star ?: 0f

        existingContainer.findViewById<TextView>(R.id.info_clients_count)?.apply {
            val count = profile.clientsCount
            text = count?.groupThousands() ?: ""
            visibility = if (count == null) View.GONE else View.VISIBLE
        }

        // Both client views hide when clientsCount is null, so the 0 here only feeds russianPlural
        // for a view that is hidden.
        existingContainer.findViewById<TextView>(R.id.info_clients)?.apply {
            val count = profile.clientsCount ?: 0
            text = russianPlural(count, getLocalizedString("clients"))
            visibility = if (profile.clientsCount == null) View.GONE else View.VISIBLE
        }

        existingContainer.findViewById<RecyclerView>(R.id.info_media)?.apply {
            visibility = if (profile.isMediaEmpty) View.GONE else View.VISIBLE
            if (!profile.isMediaEmpty) {
                // A new adapter is built on every bind so its items match this profile; the layout
                // manager is created once and kept across rebinds.
                val mediaItems = profile.media?.toPhotoAdapterItems() ?: emptyList()
                if (adapter != null) {
                    setAdapter(ProductCarouselAdapter(mediaItems, null, { onItemClick(currentItem, it) }))
                } else {
                    adapter = ProductCarouselAdapter(mediaItems, null, { onItemClick(currentItem, it) })
                }
                val existingLayoutManager = layoutManager
                if (existingLayoutManager == null) {
                    setLayoutManager(
                        LinearLayoutManager(existingContainer.context, LinearLayoutManager.HORIZONTAL, false)
                    )
                }
            }
        }

        val description = existingContainer.findViewById<TextView>(R.id.description)
        if (description != null) {
            val name = profile.name ?: ""
            if (name.isEmpty()) {
                description.visibility = View.GONE
            } else {
                description.visibility = View.VISIBLE
                description.text = getInitials(name)
            }
        }

        existingContainer.findViewById<ImageView>(R.id.profile_image)?.apply {
            // The old avatar is hidden and cleared at once so a recycled row never shows the
            // previous profile's picture; AvatarSizeUpdater is posted to run later from the view's
            // message queue.
            visibility = View.INVISIBLE
            setImageDrawable(null)
            post(AvatarSizeUpdater(this@ProfilesItemViewHolder, this, profile))
        }

        existingContainer.findViewById<View>(R.id.info_media_profile_image_container)?.apply {
            // Undoes the 0.95 press scale from onItemClick in case the row is rebound while it is
            // shrunk or still animating.
            scaleX = 1.0f
            scaleY = 1.0f
        }
    }

    fun onItemClick(item: ProfileData?, position: Int) {
        // The flag is shared, so a second tap in any row is ignored while an open is in progress.
        if (clickInProgress) {
            return
        }
        clickInProgress = true

        val ctx = container.context
        if (ctx != null) {
            ctx.vibrate(50L)
        }

        // Press feedback: the image container jumps to 95% size and eases back to full size over
        // 300 ms.
        container.findViewById<View>(R.id.info_media_profile_image_container)?.apply {
            scaleX = 0.95f
            scaleY = 0.95f
            val viewPropertyAnimator = animate()
            if (viewPropertyAnimator != null) {
                viewPropertyAnimator.apply {
                    scaleX(1.0f)
                    scaleY(1.0f)
                    setDuration(300L)
                    setInterpolator(EaseInterpolator(Ease.QUINT_OUT))
                }.start()
            }
        }

        val lifecycleOwner = container.context as? FragmentActivity
        // Without a FragmentActivity there is no lifecycleScope, so the flag is released at once
        // and nothing opens.
        if (lifecycleOwner == null) {
            clickInProgress = false
        }
        if (lifecycleOwner != null) {
            // invokeOnCompletion also clears the flag when the coroutine ends early, for example
            // when it is cancelled because the activity was destroyed during the delay, so taps
            // are not blocked for good.
            lifecycleOwner.lifecycleScope.launch {
                // Let the press animation play before opening the profile
                delay(300)
                // The analytics event runs only in release builds and uses currentItem, while the
                // intent below carries the item passed in.
                if (QrActivator.buildType == BuildType.RELEASE) {
                    val params = arrayOf(
                        Pair("info_profile", currentItem?.email ?: ""),
                        Pair("Device_ID", itemView.context.getAppDeviceId())
                    )
                    "touch_list_profiles".reportEvent(mapOf(*params))
                }
                clickInProgress = false
                // The target screen is named by a class string and receives the profile as JSON,
                // the source "profiles" and the tapped media position under "i".
                val intent = Intent().apply {
                    setClassName(ctx, "ru.talvomex.mmrs.profiles.ProfileActivity")
                    putExtra("profileItem", item?.toJsonString())
                    putExtra("from", "profiles")
                    putExtra("i", position)
                }
                val activity = ctx as? Activity
                // The image container is the shared element; its transitionName is set to "a", the
                // same name that is passed to makeSceneTransitionAnimation.
                val options = ActivityOptions.makeSceneTransitionAnimation(
                    activity,
                    container.findViewById<View>(R.id.info_media_profile_image_container).apply {
                        transitionName = "a"
                    },
                    "a"
                )
                // A failed launch, such as a missing activity, shows a localized toast instead of
                // crashing the list.
                try {
                    ctx.startActivity(intent, options.toBundle())
                } catch (exception: Exception) {
                    Toast.makeText(ctx, getLocalizedString("ActivityNotFoundException"), Toast.LENGTH_LONG).show()
                }
            }.invokeOnCompletion { clickInProgress = false }
        }
    }

    companion object {
        // Shared by all items so that only one profile opens per click
        private var clickInProgress = false
    }
}
