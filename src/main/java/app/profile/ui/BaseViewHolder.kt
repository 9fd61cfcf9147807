package app.profile.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.profiles.ProfileData

/**
 * Holder of a ProfilesAdapter row: binds one company profile.
 */
abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(profile: ProfileData)
}
