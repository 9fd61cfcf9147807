/*
 * Adds four view types to ProductViewHolderFactory. onCreateViewHolder maps type codes 117 to 120
 * to a layout and a holder class, and hands every other code to the superclass. Each layout is
 * inflated against the parent without being attached, because the RecyclerView attaches the item
 * view itself. The items pack given to the constructor goes straight to the parent class.
 */
package ru.talvomex.mmrs.profiles

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import ru.talvomex.mmrs.R
import app.profile.ui.BackPressViewHolder
import app.profile.ui.BaseProfileHolder
import app.profile.ui.OrderButtonViewHolder

open class OrderItemsAdapter(recent: ProfileAdapterItemsPack) : ProductViewHolderFactory(recent) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseProfileHolder {
        return when (viewType) {

            // A back-press row. The cast to ConstraintLayout throws ClassCastException if the
            // layout's root is any other view type.
            117 -> {
                val itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.back_layout, parent, false) as ConstraintLayout
                BackPressViewHolder(itemView)
            }

            118 -> {
                val item =
                    LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.coordination,
                        parent,
                        false
                    ) as ConstraintLayout
                OrderItemInputFieldViewHolder(item)
            }

            119 -> {
                val view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.simple_list, parent, false) as ConstraintLayout
                // ProfileTabsHolder needs this setup because its bind dereferences rootView with a
                // non-null assertion and would throw without it. It also returns early when the
                // product id equals currentId. Starting at -1, instead of the field's default of
                // 0, keeps a first product with id 0 from being skipped.
                ProfileTabsHolder(view).apply {
                    rootView = view
                    currentId = -1
                }
            }

            120 -> {
                val item =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.back, parent, false) as ConstraintLayout
                OrderButtonViewHolder(item)
            }

            else -> super.onCreateViewHolder(parent, viewType)

        }
    }
}
