/*
 * Runnable that copies the image view's measured width and height into the holder's measuredSignal
 * and then starts a load for profileName, with an empty hash when the item or its avatar has none.
 */
package app.profile.ui

import android.widget.ImageView
import app.profiles.ProfileData
import ru.talvomex.mmrs.profiles.ProfilesItemViewHolder

internal class AvatarSizeUpdater(
    private val profile: ProfilesItemViewHolder,
    private val view: ImageView,
    private val item: ProfileData?
) : Runnable {

    override fun run() {
        profile.measuredSignal?.requestedWidth = view.width
        profile.measuredSignal?.requestedHeight = view.height
        profile.measuredSignal?.load(profile.profileName, item?.avatar?.hash ?: "")
    }
}
