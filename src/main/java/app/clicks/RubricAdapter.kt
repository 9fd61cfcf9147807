/*
 * Adapter with one card per rubric: the last rubric uses a meta card layout and the others use a
 * filter cell layout. Each bound container is tagged with a ResponseRubricMeta built from the
 * rubric, the photographer meta and the position. Its background image is loaded from the rubric's
 * main photo, and its title is set from the rubric.
 */
package app.clicks

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import photographers.api.ImageLoader
import photographers.api.ResponsePhotographerMeta
import photographers.api.ResponseRubric
import photographers.api.ResponseRubricMeta
import ru.talvomex.mmrs.R

class RubricAdapter(private val rubrics: List<ResponseRubric>, private val rubricListener: ResponsePhotographerMeta) : RecyclerView.Adapter<RubricAdapter.RubricViewHolder>() {

    /**
     * Only the last position gets type 1. With a single rubric, that one card uses the meta
     * layout.
     */
    override fun getItemViewType(position: Int): Int = if (position == rubrics.size - 1) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RubricViewHolder {
        val g = (if (viewType == 1) LayoutInflater.from(parent.context).inflate(R.layout.item_view_cards_meta, parent, false) as ViewGroup
            else LayoutInflater.from(parent.context).inflate(R.layout.filters_view_cell, parent, false) as ViewGroup
        ).apply { setOnClickListener(AnimatedClickListener(0)) }
        return RubricViewHolder(g)
    }

    override fun getItemCount(): Int = rubrics.size

    override fun onBindViewHolder(holder: RubricViewHolder, position: Int) {
        val r = rubrics[position]
        val s = ResponseRubricMeta(r, rubricListener, position)
        // The tag is replaced on every bind, so a recycled container always carries the meta of
        // its current position.
        holder.container.tag = s
        // If photos is null or no photo is marked main, k is null and is passed to startLoad
        // unchanged.
        val k = r.photos?.find { it.isMain }
        holder.itemView.let { root ->
            kotlin.run {
                root.findViewById<ImageView>(R.id.rubric_background_image_view).let { imageView ->
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    val cache = ImageLoader.memoryCache
                    ImageLoader.Loader.startLoad(imageView, k)
                }
            }
            // If the layout has no title view, the text is simply not set.
            root.findViewById<TextView>(R.id.rubric_title_text_view)?.text = r.title
        }
    }

    /**
     * Exposes the root view group as container so the adapter can set its tag.
     */
    class RubricViewHolder(private val container_: ViewGroup) : RecyclerView.ViewHolder(container_) {

        val container: ViewGroup
            get() = container_
    }
}
