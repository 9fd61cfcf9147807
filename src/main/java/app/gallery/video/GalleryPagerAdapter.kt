/*
 * Pages a list of image and video items in a ViewPager and stores a PreviewPlayer holder on each
 * page's item. instantiateItem inflates the page and sizes its video view from the image's aspect
 * ratio. For page 0 it also resizes the pager and starts a background image load, and that load's
 * callback calls loadVideo2. loadVideo2 prepares a MediaPlayer at once, or defers preparation
 * until the holder's surface is ready. The holder's playbackPosition is 1 while loading, 2 once
 * the listeners start playback and 3 after pauseVideo2, and setVideoVolume and pauseVideo2 check
 * it.
 */
package app.gallery.video

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.activation.TextureLoader
import kotlin.jvm.internal.Ref
import kotlin.random.Random
import ru.talvomex.mmrs.R as RR

class GalleryPagerAdapter(val context: Context, val items: ArrayList<ImageVideoData>) : PagerAdapter() {

    val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
    /**
     * This is read only in page 0's image-load callback, which calls loadVideo2 only while it is
     * still 0.
     */
    var loadState = 0
    /**
     * This is the height-to-width ratio shared by all pages. It is set from page 0's clamped image
     * ratio, and every page uses it to size its video view, so a page built while it holds the
     * default uses 1.5.
     */
    var pageAspectRatio = 3f / 2f

    override fun getCount(): Int {
        return items.size
    }

    /**
     * instantiateItem returns the page view itself as the key, so the key and the view are the
     * same object and give equal strings.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view.toString() == `object`.toString()
    }

    /**
     * Stops, resets and releases the page's player and clears every reference to it. Later calls
     * for this position then find no holder and return early.
     */
    override fun destroyItem(collection: ViewGroup, position: Int, view: Any) {
        Log.w("CameraAR-gipa", "destroyItem[" + position + "]")
        if (items.size > position && position >= 0) {
            val holder = items[position].player

            if (holder != null) {
                holder.thumbnail.setImageResource(0)
                // State 0 and a cleared surface flag stop a pending CompletionDelayTask or
                // ResumePlaybackTask from restarting this holder.
                holder.playbackPosition = 0
                holder.surfaceReady = false

                val mp = holder.mediaPlayer
                if (mp != null) {
                    if (mp.isPlaying) {
                        mp.stop()
                    }
                    mp.reset()
                    mp.release()
                    holder.mediaPlayer = null
                }

                items[position].player = null
                collection.removeView(holder.container)
            }
        }
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val viewPage = inflater.inflate(RR.layout.view_pager_item, container, false)
        val imageView = (viewPage.findViewById(RR.id.galleryRowPageImage) as ImageView)
        val textureView = (viewPage.findViewById(RR.id.galleryRowPageVideo) as TextureView)

        // The holder becomes the TextureView's surface listener. Storing it on the item is how
        // loadImage, loadVideo2 and the other methods find it by position.
        val holder = PreviewPlayer(imageView, textureView,
                                   (viewPage as ViewGroup), items[position])
        textureView.surfaceTextureListener = holder
        items[position].player = holder

        container.addView(viewPage)
        val metaId = items[position].id
        Log.w("CameraAR-gipa", "instantiate[" + position + "] metaId:" + metaId + " container:" + container.hashCode().toString(16) + " viewPage:" + viewPage.hashCode().toString(16) + " ")

        val imagePath = items[position].imagePath.replace("file://", "")
        val point = TextureLoader.Loader.readSize(imagePath)
        val imgAspectRatio = point.y.toFloat() / point.x
        // The page is never taller than 3:2
        val clampedAspectRatio = if (imgAspectRatio > 3f / 2f) 3f / 2f else imgAspectRatio

        // This takes the pager's measured width when the page is attached, otherwise the
        // activity's decor view width. If neither is known it stays 0, and all sizing below is
        // skipped.
        var layoutWidth = 0
        if (viewPage.parent is ViewGroup) {
            layoutWidth = (viewPage.parent as ViewGroup).measuredWidth
        } else if (context is Activity) {
            val window = (if (context is Activity) context else null)?.window
            val view = window?.decorView
            val rect = view?.width
            if (rect != null) {
                layoutWidth = rect
            }
        }

        // Only page 0 sets the shared page ratio and resizes the pager to width times ratio (1080
        // wide at 1.5 gives 1620 high). It also starts the image load that leads to video loading.
        if (position == 0) {
            pageAspectRatio = clampedAspectRatio
            if (layoutWidth != 0) {
                val params = FrameLayout.LayoutParams(layoutWidth, (layoutWidth * clampedAspectRatio).toInt())
                (viewPage.parent as ViewPager).layoutParams = params
                (viewPage.parent as ViewPager).requestLayout()
            }
            loadImage(position) {
                if (loadState == 0) {
                    loadVideo2(0, null)
                }
            }
        }
        // Fits the video view, centered, inside a page of layoutWidth by layoutWidth ×
        // pageAspectRatio. With width 1080 and page ratio 1.5, an image ratio of 2.0 gives
        // 810x1620 and a ratio of 0.5625 gives 1080x607.
        if (layoutWidth != 0) {
            val ratio = imgAspectRatio / pageAspectRatio
            if (imgAspectRatio > pageAspectRatio) {
                val height2 = (layoutWidth * pageAspectRatio).toInt()
                val width2 = (layoutWidth / ratio).toInt()

                val params = FrameLayout.LayoutParams(width2, height2)
                params.gravity = Gravity.CENTER
                textureView.layoutParams = params
                textureView.requestLayout()
            } else if (imgAspectRatio < pageAspectRatio) {
                val width2 = layoutWidth
                val height2 = (layoutWidth * pageAspectRatio * ratio).toInt()

                val params = FrameLayout.LayoutParams(width2, height2)
                params.gravity = Gravity.CENTER
                textureView.layoutParams = params
                textureView.requestLayout()
            } else {
                val width2 = layoutWidth
                val height2 = (layoutWidth * pageAspectRatio).toInt()

                val params = FrameLayout.LayoutParams(width2, height2)
                params.gravity = Gravity.CENTER
                textureView.layoutParams = params
                textureView.requestLayout()
            }
        }
        return viewPage
    }

    /**
     * Loads a page's image at most once. videoHeight serves as the guard: it is set to 1 before
     * the thread starts, and any nonzero value returns early. The work runs on a new thread named
     * with a random suffix from 100 to 998.
     */
    fun loadImage(position: Int, callback: (bitmap: Bitmap) -> Unit) {
        if (items.size > position && position >= 0) {
            val holder = items[position].player ?: return
            if (holder.videoHeight != 0) {
                return
            }
            holder.videoHeight = 1
            var imagePath = items[position].imagePath
            imagePath = imagePath.replace("file://", "")

            val ref = Ref.ObjectRef<Bitmap?>()

            val threadName = "galleryLoadImage_" + Random.nextInt(100, 999)
            val thread = Thread(
                    BitmapLoadTask(threadName, imagePath, ref, holder, this, callback),
                    threadName)
            thread.start()
        }
    }

    /**
     * Reuses the holder's MediaPlayer or creates one, attaching the holder's surface if it already
     * has one. The player is kept in a Ref shared with PrepareVideoAction. point is only logged.
     */
    fun loadVideo2(position: Int, point: Point?) {
        Log.w("CameraAR-gipa", "loadVideo(" + position + ", callback, " + point + ") enter")
        if (items.size > position && position >= 0) {
            val holder = items[position].player ?: return
            val videoPath = items[position].videoPath
            val vv = holder.textureView

            val mp = holder.mediaPlayer
            val mediaPlayer = Ref.ObjectRef<MediaPlayer>()
            mediaPlayer.element = mp
            if (mediaPlayer.element == null) {
                mediaPlayer.element = MediaPlayer()
                holder.mediaPlayer = mediaPlayer.element
                if (holder.surface != null) {
                    mediaPlayer.element.setSurface(holder.surface)
                    Log.w("CameraAR-gipa", "loadVideo(" + position + ", callback, " + point + ") mediaPLayer.setSurface(" + holder.surface + ")")
                }
            }

            val prepare = PrepareVideoAction(videoPath, mediaPlayer, this, vv, holder, position)
            holder.playbackPosition = 1
            // Prepare now if the surface exists, otherwise once it becomes available
            if (holder.surfaceReady) {
                prepare.invoke()
            } else {
                holder.pendingAction = prepare
            }
            val w = vv.width
            val h = vv.height

            Log.i("CameraAR-gipa", "loadVideo(" + position + ", callback, " + point + ") exit (videoPath:\"videoPath\", videoSize: " + w + "x" + h + ")")
        }
    }

    fun setVideoVolume(position: Int, isMuted: Boolean) {
        if (items.size > position && position >= 0) {
            val holder = items[position].player ?: return
            if (holder.playbackPosition < 2) { // Video not ready
                return
            }
            // The same level is set on both channels, 0 when muted and 1 otherwise. Errors from an
            // invalid player state are logged, not thrown.
            val volume: Float = if (isMuted) 0.0f else 1.0f
            try {
                holder.mediaPlayer?.setVolume(volume, volume)
            } catch (e: Exception) {
                Log.e("CameraAR-gipa", "mediaPlayer setVolume error $e")
            }
        }
    }

    /**
     * Acts only in state 2 with a player. It pauses if the player is playing and sets state 3
     * either way.
     */
    fun pauseVideo2(position: Int) {
        if (items.size > position && position >= 0) {
            val holder = items[position].player ?: return
            if (holder.playbackPosition != 2) {
                return
            }
            val mp = holder.mediaPlayer ?: return
            if (mp.isPlaying) {
                mp.pause()
                Log.e("CameraAR-gipa", "pauseVideo(" + position + ") actually paused")
            } else {
                Log.e("CameraAR-gipa", "pauseVideo(" + position + ") already not played")
            }
            holder.playbackPosition = 3
        }
    }

    companion object {
        @JvmStatic
        fun fadeView(view: View, alpha: Float, duration: Long) {
            view.animate().alpha(alpha).setStartDelay(0L).setDuration(duration).start()
        }
    }
}
