/*
 * Catalog cards are sorted once at construction, and each bound row gets its texts plus a nested
 * two-column rubric grid whose adapter receives a meta built from the card's photographer.
 */
package views

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.clicks.RubricAdapter
import app.clicks.SimpleClickListener
import data.CardMeta
import photographers.api.ResponsePhotographerMeta
import ru.talvomex.mmrs.R

/**
 * Catalog cards in their order: the photographer's name and description, the card's rubric cells
 * and a "report a problem" button.
 */
class PhotographersAdapter(cards: List<CardMeta>) : RecyclerView.Adapter<PhotographersAdapter.CardHolder>() {

    /**
     * A card without an order counts as 0, and sortedBy is stable, so orders [2, null, 1] give
     * [null, 1, 2], and equal orders keep their input order.
     */
    private val cards = cards.sortedBy { it.order ?: 0 }

    class CardHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int = cards.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_photographer_card, parent, false)
        // The listener is set once per inflated view rather than per bind, so recycled rows keep
        // it, and it is given nothing about the card.
        itemView.findViewById<View>(R.id.photographer_card_report)?.setOnClickListener(SimpleClickListener())
        return CardHolder(itemView)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
        val card = cards[position]
        val photographer = card.photographer
        // A null photographer writes empty strings, so a recycled row does not keep the previous
        // card's texts.
        holder.itemView.findViewById<TextView>(R.id.photographer_card_title)?.text = photographer?.name ?: ""
        holder.itemView.findViewById<TextView>(R.id.photographer_card_descr)?.text = photographer?.description ?: ""
        // The meta is rebuilt on each bind, with companyId taken from the photographer's id and
        // all fields null when there is no photographer.
        val meta = ResponsePhotographerMeta(photographer?.name).apply {
            description = photographer?.description
            email = photographer?.email
            companyId = photographer?.id
        }
        // A new layout manager and adapter are set on each bind, so the inner grid shows only this
        // card's rubrics, and null rubrics give an empty grid.
        holder.itemView.findViewById<RecyclerView>(R.id.photographer_card_rubrics)?.let { rv ->
            rv.layoutManager = GridLayoutManager(rv.context, 2)
            rv.adapter = RubricAdapter(card.rubrics ?: listOf(), meta)
        }
    }
}
