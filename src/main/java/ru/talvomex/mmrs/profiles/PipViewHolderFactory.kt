/*
 * Builds the row holders for view types 121 to 125 by inflating a feedback layout for each type,
 * and hands every other type to ProfileAdapter. Each branch inflates with attachToRoot false,
 * casts the root to ConstraintLayout and, except for type 121, stores that root in the holder's
 * container field. ProductTabsViewHolder.bind finds its views through its lateinit container, so
 * that field must be set here, before any bind call.
 */
package ru.talvomex.mmrs.profiles

import app.profile.ui.BaseProfileHolder
import app.profile.ui.FeedbackItemHolder
import app.profile.ui.EmptyViewHolder
import app.profile.ui.OrderCountHolder
import app.profile.ui.TitleViewHolder
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.R

class PipViewHolderFactory(
    items: ProfileAdapterItemsPack
) : ProfileAdapter(items) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    )
            : BaseProfileHolder {

        return when (viewType) {
            121 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(R.layout.h_feedback_pip_image, parent, false) as ConstraintLayout

                // Type 121 builds an EmptyViewHolder from the inflated root alone, with no
                // container assignment.
                EmptyViewHolder(container)
            }

            122 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(R.layout.h_feedback_product_image, parent, false) as ConstraintLayout

                val holder = FeedbackItemHolder(container)
                holder.container = container
                holder
            }

            123 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(R.layout.h_feedback_product_title, parent, false) as ConstraintLayout

                val holder = TitleViewHolder(container)
                holder.container = container
                holder
            }

            124 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(R.layout.h_feedback_product_tabs, parent, false) as ConstraintLayout

                val holder = ProductTabsViewHolder(container)
                holder.container = container
                // ProductTabsViewHolder.bind returns early when selectedId equals the product's
                // productId, and the field starts at 0. Starting at -1 means a product whose id is
                // 0 still gets bound the first time, since -1 never equals 0.
                holder.selectedId = -1
                holder
            }

            125 -> {
                val container = LayoutInflater.from(parent.context)
                    .inflate(R.layout.h_feedback_product_notes, parent, false) as ConstraintLayout

                val holder = OrderCountHolder(container)
                holder.container = container
                holder
            }

            else -> {
                // Any other type, including the 110 to 116 handled by ProductViewHolderFactory,
                // goes to the parent adapter.
                super.onCreateViewHolder(parent, viewType)
            }
        }
    }
}
