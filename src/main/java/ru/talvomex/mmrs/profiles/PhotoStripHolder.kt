/*
 * Binds a profile row that shows a horizontal strip of product photos. On the first bind it
 * registers an ActivityNavigationObserver under "PHOTO_INDEX_CHANGED" on the hosting
 * ComponentActivity. Each new item gets a fresh ProductCarouselAdapter built from its media, and
 * PhotoIndexSender posts taps on its photos as "PHOTO_INDEX_WANTS_CHANGING". container is lateinit
 * and must be set before bind.
 */
package ru.talvomex.mmrs.profiles

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.profile.ui.ActivityNavigationObserver
import app.profile.ui.BaseProfileHolder
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R
import ru.talvomex.mmrs.postValue
import ru.talvomex.mmrs.weakObserve

class PhotoStripHolder (view: View): BaseProfileHolder(view) {
    companion object {
        const val DEFAULT_INDEX = 0
    }

    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        // Rebinding an equal item does nothing, so the current adapter and layout manager stay in
        // place.
        if (this.item == item) return
        this.item = item

        container.apply {
            // expanded makes one holder register its observer once rather than on every bind;
            // outside a ComponentActivity nothing is registered.
            if (!expanded) {
                expanded = true
                (context as? ComponentActivity)?.apply {
                    "PHOTO_INDEX_CHANGED".weakObserve(this, ActivityNavigationObserver(2, this@PhotoStripHolder))
                }
            }
            findViewById<RecyclerView>(R.id.recycler)?.let { recycler ->
                this@PhotoStripHolder.item?.productData?.media?.let { media ->
                    recycler.adapter = ProductCarouselAdapter(
                        media.toPhotoAdapterItems(),
                        R.layout.photo_item,
                        onButtonClick = PhotoIndexSender
                    )
                    recycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                }
            }
        }
    }

    object PhotoIndexSender : (PhotoViewHolder) -> Unit {
        override fun invoke(viewHolder: PhotoViewHolder) {
            // The tapped row's index comes from its container tag; a tag that is not an Int posts
            // nothing.
            viewHolder.container.tag.let { it as? Int }?.let { i ->
                    "PHOTO_INDEX_WANTS_CHANGING".postValue(mapOf(
                        "i" to i
                    ))
            }
        }
    }
}
