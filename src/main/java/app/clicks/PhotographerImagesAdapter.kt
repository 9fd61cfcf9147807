/*
 * RecyclerView adapter with one image cell per ResponseImage. On every bind it starts a new
 * background thread that runs an ImageLoadTask built from the item's URL and hash and targeting
 * the cell's photo view.
 */
package app.clicks

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import photographers.api.ImageLoadTask
import photographers.api.ImageLoader
import photographers.api.ResponseImage
import app.thread.CallbackThread
import ru.talvomex.mmrs.R
import java.util.ArrayList

class PhotographerImagesAdapter(private val items: ArrayList<ResponseImage>) : RecyclerView.Adapter<PhotographerImagesAdapter.ImageViewHolder>() {

    class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun getItemCount(): Int {
        /**
         * One cell per image, with no header or footer.
         */
        return items.size
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val k = items[position]
        holder.itemView.findViewById<ImageView>(R.id.album_cell_photo).let { view ->
            val cache = ImageLoader.memoryCache
            val key = k.hash
            // A null URL or hash is passed as an empty string, and 0.06f goes to the task
            // unchanged.
            val bitmap = k.imageUrl ?: ""
            val mTask = ImageLoadTask(bitmap, key ?: "", 0.06f, view)
            // Each bind creates and starts its own thread, so scrolling through many cells starts
            // many threads.
            val loadingThread = CallbackThread(mTask)
            loadingThread.start()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.view_profile_feed_image, parent, false)
        return ImageViewHolder(itemView)
    }
}
