/*
 * Shows a fixed list of ItemData in PhotoViewHolder pages, inflated from layoutRes or, when it is
 * null, from the default carousel item layout. Each bind writes the adapter position into the
 * container's tag after binding the item. A click listener is attached at creation only when the
 * matching callback was passed in.
 */
package ru.talvomex.mmrs.profiles

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.R
import app.profile.ui.ClickHandler
import app.profile.ui.CompositeClickListener

class ProductCarouselAdapter(
    val items: List<ItemData>,
    val layoutRes: Int?,
    val onItemClick: ((Int) -> Unit)? = null,
    val onButtonClick: ((PhotoViewHolder) -> Unit)? = null
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    data class ItemData(
        val url: String?,
        val hash: String?,
        val isVideo: Boolean,
        val videoUrl: String?,
        val options: Map<String, String>? = null
    )

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {

        // The cast holds because onCreateViewHolder only ever creates PhotoViewHolder.
        val bHolder = holder as PhotoViewHolder
        // A position outside the list leaves the holder as it was.
        val item = items.getOrNull(position) ?: return

        bHolder.bind(item)

        with(
            bHolder.container
        ) {

            // Set on every bind, so after recycling the tag holds the position the view currently
            // shows.
            tag = position

        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    )
            : RecyclerView.ViewHolder {

        val container = LayoutInflater.from(parent.context)
            .inflate(
                layoutRes ?: R.layout.h_feedback_product_carousel_item,
                parent,
                false
            ) as ConstraintLayout

        val holder = PhotoViewHolder(container)

        if (onItemClick != null) {
            // Passes the adapter itself to the handler together with the constant 1.
            container.setOnClickListener(ClickHandler(1, this))
        }

        if (onButtonClick != null) {
            // A View keeps only one click listener, so when both callbacks are given, this
            // listener replaces the one set just above.
            container.setOnClickListener(CompositeClickListener(this, 0, holder))
        }

        return holder
    }

}
