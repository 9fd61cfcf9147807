package app.profile.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.profiles.ProfileAdapterItem
import ru.talvomex.mmrs.R

/**
 * Holder заголовка: показывает название из `productData` элемента,
 * либо пустую строку, если его нет.
 */
class TitleViewHolder(view: View) : BaseProfileHolder(view) {

    lateinit var container: ViewGroup

    override fun bind(item: ProfileAdapterItem?) {
        this.item = item
        // container must be assigned before the first bind, or the lateinit read throws; a missing
        // title view keeps the old text.
        val title: TextView = container.findViewById<TextView>(R.id.profile_page_title) ?: return
        title.text = this.item?.productData?.name ?: ""
    }

    companion object {
        const val VIEW_TYPE = 0
    }
}
