/*
 * Maps a picture item to its hash, or to an empty string if it has none.
 */
package unnamed

import app.profiles.PictureItem

object ItemNameExtractor : (PictureItem) -> String {
    override fun invoke(item: PictureItem): String {
        return item.hash ?: ""
    }
}
