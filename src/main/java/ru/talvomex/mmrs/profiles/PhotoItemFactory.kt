/*
 * Turns picture records into carousel items and reads YouTube video ids out of URIs. For each
 * record, toPhotoAdapterItems picks an icon url and a video url and keeps the pair as a string
 * map. Only after that does it build ItemData and drop entries without a url. The videoId
 * extension is also used to cue the player when a view holder is rebound.
 */
package ru.talvomex.mmrs.profiles

import android.util.Log
import activation.buildUrl
import app.profiles.PictureItem
import java.net.URI

fun List<PictureItem>.toPhotoAdapterItems(): ArrayList<ProductCarouselAdapter.ItemData> {
    val apiUrl = buildUrl(null, null)

    val gallery = buildList {
        for (pictureItem in this@toPhotoAdapterItems) {
            // A missing type counts as 0, which later gives a non-video item and passes the type 2
            // check below.
            val type = pictureItem.type ?: 0
            val dataTo = run {
                var url = pictureItem.url

                // relative paths are served by the api host
                if (url == null || !url.contains("://"))
                    // An empty or missing url skips the record, while a relative one uses the same
                    // web address for both icon and video.
                    if ((url ?: "").isNotEmpty()) {
                        val webUrl = apiUrl + "/web" + (url ?: "")
                        return@run mapOf(
                            "iconUrl" to webUrl,
                            "videoUrl" to webUrl,
                            "type" to type.toString(),
                            "hash" to pictureItem.hash
                        )
                    }
                    else
                        return@run null

                // Only type 1 mp4 files keep the url plus .jpg as their thumbnail; every other
                // absolute url goes through the branches below.
                val fullSize = pictureItem.type == 1 && url.lowercase().endsWith(".mp4")
                var thumbnail: String? = url + ".jpg"

                if (!fullSize)
                    // Watch links take the v query parameter, and shorts and youtu.be links take
                    // the last path segment; when no id is found the thumbnail becomes null.
                    thumbnail = if (url.contains("youtube.com/watch"))
                        runCatching { URI(url).query.split("&") }.getOrNull()?.firstOrNull {
                            return@firstOrNull it.startsWith("v=")
                        }?.split('=')?.getOrNull(1)?.let {
                            return@let "https://img.youtube.com/vi/$it/0.jpg"
                        }
                    else if (url.contains("youtube.com/shorts"))
                        runCatching { URI(url).path.split("?") }.getOrNull()?.firstOrNull()?.split("/")?.lastOrNull()?.let {
                            return@let "https://img.youtube.com/vi/$it/0.jpg"
                        }
                    else if (url.contains("youtu.be"))
                        runCatching { URI(url).path }.getOrNull()?.split("/")?.lastOrNull()?.let {
                            return@let "https://img.youtube.com/vi/${it}/0.jpg"
                        }
                    else
                        url

                val urlLowercase = url.lowercase()
                // Image urls get an empty video url, so their thumbnail differs from it and the
                // item is kept as a still picture.
                url = when {
                    urlLowercase.endsWith(".png") -> ""
                    urlLowercase.endsWith(".jpg") -> ""
                    urlLowercase.endsWith(".jpeg") -> ""
                    else -> url
                }

                try {
                    val uri = URI(url)
                    // Type 2 needs an 11 character id in the url. A thumbnail equal to the url, as
                    // for a plain non-image link that is not YouTube, means nothing was derived,
                    // and the record is dropped.
                    if (type != 2 || uri.videoId != null)
                        if (thumbnail != url)
                            return@run mapOf(
                                "iconUrl" to thumbnail,
                                "videoUrl" to url,
                                "type" to type.toString(),
                                "hash" to pictureItem.hash
                            )
                } catch (e: Exception) {
                    Log.w(TAG, "toPhotoAdapterItems (url: $url) $e")
                }

                return@run null
            }

            if (dataTo != null)
                add(dataTo)
        }
    }

    val items = gallery
        .mapTo(ArrayList(gallery.size), {
            // isVideo is true only for a type that parses to a number above 0.
            return@mapTo ProductCarouselAdapter.ItemData(it["iconUrl"], it["hash"], it["type"]?.toIntOrNull()?.let { (it > 0) } == true, it["videoUrl"])
        })

    return items.filterTo(ArrayList(), {
        return@filterTo !it.url.isNullOrEmpty()
    })
}

private const val TAG: String = "CameraAR-pc"

/**
 * Returns the first candidate that is exactly 11 characters long, trying the v query parameter,
 * then the last path segment before any question mark, then the last path segment again. A missing
 * query throws, is logged, and falls through to the path checks; if no candidate fits, the result
 * is null.
 */
val URI.videoId: String?
    get() {
        try {
            val match = query.split("&").firstOrNull {
                return@firstOrNull it.startsWith("v=")
            }
            val videoId = match?.split('=')?.getOrNull(1)
            if (videoId != null && videoId.length == 11) return videoId
        } catch (e: Exception) {
            Log.w(TAG, "URI.videoId() query fail url: $this $e")
        }

        try {
            val videoId = path.split("?").firstOrNull()?.split("/")?.lastOrNull()
            if (videoId != null && videoId.length == 11) return videoId
        } catch (e: Exception) {
            Log.w(TAG, "URI.videoId() path 1 fail url: $this $e")
        }

        try {
            val videoId = path?.split("/")?.lastOrNull() ?: return null
            if (videoId.length == 11) return videoId
        } catch (e: Exception) {
            Log.w(TAG, "URI.videoId() path 2 fail url: $this $e")
        }

        return null
    }
