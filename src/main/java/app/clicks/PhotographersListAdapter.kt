/*
 * Adapter for the photographers list that puts a header before the items and an action footer
 * after them. An item's view type comes from its android type, then its own type, and defaults to
 * 0. Type 1 gets a rubric preview, and other item types get a blur photographer cell. Binding
 * passes each photographer, or a blank placeholder for the footer, to updateData2.
 */
package app.clicks

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import photographers.api.ResponsePhotographer
import ru.talvomex.katalog.photographers.R
import java.util.ArrayList

class PhotographersListAdapter(private val items: ArrayList<ResponsePhotographer>) : RecyclerView.Adapter<BlurHolder>() {

    override fun getItemViewType(position: Int): Int {
        // Locks on the list, so code that also synchronizes on it cannot change it between the
        // size checks and the lookup.
        synchronized(items) {
            return when {
                // Example with 3 items: position 0 is the header (-2), position 4 is the footer
                // (-1), and positions 1 to 3 map to items[0] to items[2].
                position == 0 -> -2
                position == 1 + items.size -> -1
                // Returns 0 for positions outside 0 to items.size + 1.
                position < 1 || position >= 1 + items.size -> 0
                else -> items[position - 1].android?.type
                    ?: items[position - 1].type ?: 0
            }
        }
    }

    override fun getItemCount(): Int  {
        // One header, plus the items, plus one footer, so an empty list still shows two cells.
        return 1 + items.size + 1
    }

    override fun onBindViewHolder(holder: BlurHolder, position: Int) {
        when {
            position == 1 + items.size -> {
                // The footer holder receives a placeholder photographer with hash and id set by
                // hand.
                val l = ResponsePhotographer().apply {
                    hash = ""
                    id = 0
                }
                Log.w("photographer", "onBindViewHolder holder: $holder, position: $position")
                holder.updateData2(l)
            }
            // The header cell is left unbound.
            position == 0 -> {
            }
            else -> {
                items[position - 1]?.let { l: ResponsePhotographer ->
                    Log.w("photographer", "onBindViewHolder holder: $holder, position: $position")
                    holder.updateData2(l)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BlurHolder {
        Log.w("photographer", "onCreateViewHolder viewType: $viewType, parent: $parent")
        return when (viewType) {
            -1 -> {
                var inflater = LayoutInflater.from(parent.context)
                val itemView = inflater.inflate(R.layout.view_photographer_action_cell, parent, false) as LinearLayout
                val holder = ActionCell(itemView)
                // Falls back to the whole item view if order_this_cell is missing.
                val v = itemView.findViewById<LinearLayout>(R.id.order_this_cell) ?: itemView
                v.setOnClickListener(PhotographerActionClickListener(0))

                // If all_albums_cell is missing, the link listener goes on the root view,
                // replacing the order listener when the order cell was missing too.
                itemView.findViewById<ViewGroup>(R.id.all_albums_cell)?.let { v ->
                    v.setOnClickListener(PhotographerLinkClickListener())
                } ?: itemView.setOnClickListener(PhotographerLinkClickListener())
                holder
            }
            -2 -> {
                val itemView: FrameLayout = LayoutInflater.from(parent.context).inflate(R.layout.view_plain_cell, parent, false) as FrameLayout
                PlainCell(itemView)
            }
            // Photographer cells are used for type 0 and for any type not matched here.
            1 -> {
                val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_view_rubric_preview, parent, false) as LinearLayout
                RubricPreviewHolder(itemView)
            }
            else -> {
                val itemView: FrameLayout = LayoutInflater.from(parent.context).inflate(R.layout.list_item_view_photographer_blur_holder, parent, false) as FrameLayout
                PhotographerCell(itemView)
            }
        }
    }
}
