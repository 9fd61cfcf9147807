/*
 * An open ProfileAdapter subclass that maps view types 110 to 116 to the rows of a product page.
 * Each row is inflated from its own layout with attachToRoot false, and its root is cast to
 * ConstraintLayout. Every type except 110 stores that root in the holder's container field.
 * ProductPhotoCarouselViewHolder and ProductDescriptionViewHolder find their views through that
 * lateinit field during bind, so it must be set before the holder is bound. Every other view type
 * goes to the parent adapter.
 */
package ru.talvomex.mmrs.profiles

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.R
import app.profile.ui.BaseProfileHolder
import app.profile.ui.ReviewHolder
import app.profile.ui.TitleViewHolder
import app.profile.ui.MarketplaceHolder
import app.profile.ui.ProductDescriptionHolder

open class ProductViewHolderFactory(
    items: ProfileAdapterItemsPack
) : ProfileAdapter(items) {

    /**
     * Always false, and final, so subclasses cannot bring the header row back.
     */
    final override val hasHeaderRow: Boolean
        get() = false

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    )
            : BaseProfileHolder {

        return when (viewType) {
            110 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.h_product_tabs,
                        parent,
                        false
                    ) as ConstraintLayout

                // Type 110 builds a ReviewHolder from the tabs layout, with no container
                // assignment.
                ReviewHolder(container)
            }

            111 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.h_product_carousel_top,
                        parent,
                        false
                    ) as ConstraintLayout

                // The carousel holder also uses container to reach the activity that its first
                // bind subscribes through.
                val holder = ProductPhotoCarouselViewHolder(container)
                holder.container = container
                holder
            }

            112 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.h_photo_carousel,
                        parent,
                        false
                    ) as ConstraintLayout

                val holder = PhotoStripHolder(container)
                holder.container = container
                holder
            }

            113 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.h_title_section,
                        parent,
                        false
                    ) as ConstraintLayout

                val holder = TitleViewHolder(container)
                holder.container = container
                holder
            }

            114 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.h_price_section,
                        parent,
                        false
                    ) as ConstraintLayout

                // Type 114 pairs the price-section layout with the holder that looks up the price
                // and old-price views.
                val holder = ProductDescriptionViewHolder(container)
                holder.container = container
                holder
            }

            115 -> {
                val container = LayoutInflater.from(parent.context).inflate(
                    R.layout.h_feedback_product_carousel,
                    parent,
                    false
                ) as ConstraintLayout

                val holder = MarketplaceHolder(container)
                holder.container = container
                holder
            }

            116 -> {
                val container = LayoutInflater.from(parent.context).inflate(
                    R.layout.h_feedback_enriched_info,
                    parent,
                    false
                ) as ConstraintLayout

                val holder = ProductDescriptionHolder(container)
                holder.container = container
                holder
            }

            else -> {
                // Types outside 110 to 116, including 121 to 125 handled by PipViewHolderFactory,
                // fall through to ProfileAdapter.
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }

}
