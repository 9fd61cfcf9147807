/*
 * Backs a profile list with the profiles of up to three recently loaded responses. addItem appends
 * a response, trims the oldest beyond three and rebuilds the flat items list through flattenItems.
 * The count, view type and binding methods then read that list. An empty items list is shown as a
 * single placeholder row.
 */
package app.profile.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.profiles.ProfileData
import app.profiles.ProfileDataResponse
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.profiles.ProfilesItemViewHolder

class ProfilesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items = ArrayList<ProfileData>()
    /**
     * Loaded responses, oldest first; addItem trims this to three entries.
     */
    var recent = ArrayList<ProfileDataResponse>()
    var latest: ProfileDataResponse? = null

    /**
     * Returns 1 for an empty list so that the placeholder row, created under view type -1,
     * appears.
     */
    override fun getItemCount(): Int {
        return if (items.isEmpty()) {
            1
        } else {
            items.size
        }
    }

    override fun getItemViewType(i: Int): Int {
        return if (items.isEmpty()) {
            -1
        } else {
            0
        }
    }

    /**
     * The placeholder position has no item, so getOrNull returns null and binding stops; real rows
     * are cast to BaseViewHolder.
     */
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
        (viewHolder as BaseViewHolder).bind(items.getOrNull(i) ?: return)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        if (i == -1) { // shown while the list is empty
            val a: ConstraintLayout = LayoutInflater.from(parent.context).inflate(
                R.layout.profiles_item_placeholder,
                parent,
                false
            ) as ConstraintLayout
            return EmptyViewHolder(a)
        }
        val a: ConstraintLayout = LayoutInflater.from(parent.context).inflate(
            R.layout.profiles_item,
            parent,
            false
        ) as ConstraintLayout
        // Row holders start with id -1 and an empty name, and the row's click goes to a
        // ContactClickListener built with code 3.
        val holder = ProfilesItemViewHolder(a)
        holder.container = a
        holder.profileId = -1
        holder.profileName = ""
        a.setOnClickListener(ContactClickListener(this, 3, holder))

        return holder
    }

    /**
     * Rebuilds items from scratch by joining each response's profiles in order; a response with
     * null profiles adds nothing.
     */
    fun flattenItems() {
        items.clear()

        recent
            .map(ProfileDataResponse::profiles)
            .filterNotNull()
            .forEach { group -> items.addAll(group) }
    }

    companion object {
        fun addItem(adapter: ProfilesAdapter, data: ProfileDataResponse) {
            adapter.recent.let {
                it.add(data)
                adapter.latest = data
                // Drops the oldest entries until three remain: with responses A, B and C held,
                // adding D leaves B, C and D.
                while (it.size > 3) { it.removeFirst() }
            }

            adapter.flattenItems()
        }
    }
}
