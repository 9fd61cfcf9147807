package app.profile.ui

import ru.talvomex.mmrs.profiles.PhotoViewHolder
import ru.talvomex.mmrs.profiles.ProductCarouselAdapter.ItemData

/**
 * Posted by PhotoViewHolder.bind when its container has no size yet: once laid out, sizes the
 * thumbnail loader to the container and loads the item's picture.
 */
class PostLayoutTask(private val holder: PhotoViewHolder, private val item: ItemData) : Runnable {
    override fun run() {
        val container = holder.container
        holder.thumbnailLoader?.let { imageLoader ->
            imageLoader.requestedWidth = maxOf(container.width, container.height)
            imageLoader.requestedHeight = imageLoader.requestedWidth
            imageLoader.load(holder.currentUrl, item.hash)
        }
    }
}
