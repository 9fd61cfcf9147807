/*
 * Pages through one gallery item's images and videos and drives preview playback as the user
 * swipes. onPageSelected does most of the work: it records the chosen index in selectedPageHolder
 * and stores it as the adapter's loadState. Then, page by page, it loads, starts, resumes or
 * pauses the selected player, pauses players within unloadDistance, and frees the player and
 * thumbnail of pages farther away. The canPlayback setter re-runs that pass on the stored
 * loadState whenever its value flips, which is how the activity's lifecycle pauses and resumes
 * video. The save and share listeners read the same selectedPageHolder to pick their file. When
 * the mute toggle turns sound on, it mutes every other holder in the gallery.
 */
package ru.talvomex.mmrs.gallery

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Environment
import android.provider.MediaStore
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import java.io.File
import app.activation.TextureLoader
import app.gallery.video.GalleryPagerAdapter
import app.gallery.video.ImageVideoData
import app.gallery.video.PreviewPlayer
import app.gallery.video.PermissionRequestClickListener
import app.gallery.video.PermissionResultListener
import api.model.IndexModel
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.getIntPartOfQR
import ru.talvomex.mmrs.toast

class GalleryItemViewPager(
    context: Context,
    attrs: AttributeSet
) : ViewPager(context, attrs), CompoundButton.OnCheckedChangeListener {
    var data: IndexModel? = null
    var metaId = 0
    var onMute: ((CompoundButton, Boolean) -> Any)? = null
    /**
     * Tracks the mute button: true until the button is checked, since onCheckedChanged sets it to
     * the opposite of isChecked.
     */
    var muted = true
    /**
     * Pages this close to the selected one are only paused. With 2 and page 5 selected, pages 4
     * and 6 are paused, while pages 3, 7 and any beyond them are released.
     */
    val unloadDistance = 2

    /**
     * Copies the selected page's image into the public Pictures folder and registers it with
     * MediaStore. If write storage permission is not yet granted, it asks for it first.
     */
    class SaveImageListener(
        val selectedPageHolder: SelectedPageHolder,
        val dataSource: ArrayList<ImageVideoData>
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // An index outside the data source ends the click silently. The index comes from the
            // shared holder, so it follows the last onPageSelected call.
            if (selectedPageHolder.index < 0 || selectedPageHolder.index >= dataSource.size) return
            if (dataSource.getOrNull(selectedPageHolder.index) == null) return

            val imagePath = dataSource[selectedPageHolder.index].imagePath
            val fileName = File(imagePath).name
            val parentFolder = File(imagePath).parentFile.name
            // The saved name puts the parent folder's int part of QR in front of the file name;
            // for example, if that part is 12 and the file is a.jpg, the result is 12_a.jpg.
            val name = "${parentFolder.getIntPartOfQR()}_$fileName"
            val dir =
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).canonicalPath
            val sourceFile = File(imagePath)
            val targetFile = File(dir, name)
            // Without a view there is no context, so nothing is saved.
            val context = v?.context ?: return

            if (sourceFile.exists() && sourceFile.isFile) {
                // The save is wrapped in a lambda so it can run at once when permission is held,
                // or later from the permission result listener. Any exception from the copy or the
                // insert is shown as a toast with its message instead of being thrown.
                val doSave: () -> Unit = {
                    try {
                        // overwrite = true replaces a file with the same name left by an earlier
                        // save.
                        sourceFile.copyTo(targetFile, overwrite = true)
                        MediaStore.Images.Media.insertImage(
                            context.contentResolver,
                            targetFile.canonicalPath,
                            name,
                            "Image of $name"
                        )
                        context.toast(getLocalizedString("photo_has_been_saved"))
                    } catch (ex: Exception) {
                        context.toast("${ex.localizedMessage}")
                    }
                }
                // Builds a PermissionResultListener that links this click listener to doSave. It
                // is created only on the path where permission is missing.
                val permissionCallback = {
                    PermissionResultListener(
                        this@SaveImageListener,
                        doSave
                    )
                }
                // When the storage write permission is already granted, the image is saved at
                // once.
                if (ContextCompat.checkSelfPermission(
                        v!!.context!!,
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The context is cast to Activity for the permission calls. The listener is
                    // stored only when that activity is a GalleryActivity.
                    val activity = context as Activity
                    // The gallery hands the request 334 result to this listener, which saves on a grant.
                    (activity as? GalleryActivity)?.permissionResultListener = permissionCallback()
                    // If the system says a rationale should be shown, a dialog that cannot be
                    // cancelled explains the denial, and its button hands off to
                    // PermissionRequestClickListener. Otherwise the request is made straight away
                    // with code 334.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                            activity,
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        )
                    ) {
                        val builder = AlertDialog.Builder(v.context)
                        builder.setCancelable(false)
                        builder.setMessage(getLocalizedString("storage_permission_denied"))
                        builder.setPositiveButton(
                            getLocalizedString("storage_open_permissions"),
                            PermissionRequestClickListener(context, this)
                        )
                        builder.show()
                    } else {
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE"),
                            334
                        )
                    }
                } else {
                    doSave.invoke()
                }
            } else {
                // If the source path is missing or points to a directory, the click ends with a
                // not-found toast.
                context.toast(getLocalizedString("photo_not_found"))
            }
        }
    }

    var downloadListener: SaveImageListener? = null

    /**
     * Shares the selected page's video file through the app's FileProvider authority and grants
     * the receiving app read access to the content URI.
     */
    class ShareClickListener(
        val selectedPageHolder: SelectedPageHolder,
        val dataSource: ArrayList<ImageVideoData>
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            val index = selectedPageHolder.index
            if (index < 0 || index >= dataSource.size) return
            val pathToSource = "${dataSource[index].videoPath}"
            val context = v!!.context!!
            val uriFile = FileProvider.getUriForFile(
                context,
                "ru.talvomex.mmrs.provider",
                File(pathToSource)
            )

            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, uriFile)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "video/*"
            }
            context.startActivity(Intent.createChooser(shareIntent, "Share video to.."))
        }
    }

    var shareListener: ShareClickListener? = null

    /**
     * A mutable box, so the pager and both click listeners see the same index. onPageSelected
     * writes it, and the listeners read it at click time.
     */
    class SelectedPageHolder {
        var index = 0
    }
    val selectedPageHolder = SelectedPageHolder()

    /**
     * Checked means sound on. Whatever the new state, each page of this pager gets isMuted and its
     * video volume set to match.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        muted = !isChecked

        if (adapter is GalleryPagerAdapter) {
            val adapter = adapter as GalleryPagerAdapter

            adapter.items.forEachIndexed { i, page ->
                page.isMuted = !isChecked
                adapter.setVideoVolume(i, page.isMuted)
            }
        }

        // Turning sound on here turns it off in every other gallery holder and unchecks their
        // buttons, so at most one holder's button stays checked.
        if (!muted) {
            if (context is GalleryActivity) {
                (context as GalleryActivity)
                    .adapter
                    ?.holders
                    ?.forEach { itemView ->
                        itemView?.let {
                            // The holder that owns the tapped button is left as it is.
                            val isOtherView = (it.muteButton != buttonView)
                            if (isOtherView) {
                                it.pageViewController.muted = true
                                it.muteButton.isChecked = false
                            }
                        }
                    }
            }
        }
    }

    /**
     * Changing the value re-runs onPageSelected for the adapter's loadState: false pauses the
     * selected video, and true loads or resumes it. Setting the same value again does nothing.
     */
    var canPlayback = true
        set(value) {
            if (field != value) {
                if (adapter is GalleryPagerAdapter) {
                    val adapter = adapter as GalleryPagerAdapter
                    onPageSelected(adapter.loadState, value)
                }
            }
            field = value
        }

    /**
     * Takes the selected position and whether it may play. The position is also stored as the
     * adapter's loadState, which the canPlayback setter reads back later.
     */
    fun onPageSelected(position: Int, isSelected: Boolean) {
        selectedPageHolder.index = position
        Log.e("onPageSelected($position,$isSelected)", "---------------------------------------------------")
        var message = "imageIsPreparedState["
        if (adapter is GalleryPagerAdapter) {
            val adapter = adapter as GalleryPagerAdapter
            adapter.loadState = position
            val items = adapter.items
            // Pages without a player only add -1 to the logged list. Every other page is handled
            // according to its distance from position.
            items.forEachIndexed { i, page ->
                if (page.player != null) {
                    val player = page.player as PreviewPlayer
                    message += " ${player.videoHeight}"
                    if (i == position) {
                        val videoPath = items[position].imagePath
                        // The size is read from the selected page's image path and is used only
                        // when loadVideo2 needs a surface size.
                        val surfaceSize = TextureLoader.Loader.readSize(videoPath)
                        // The far-page branch sets videoHeight to 0 after clearing the thumbnail,
                        // so a 0 here means the image must be loaded again. Once loaded, the
                        // thumbnail fades in to full opacity over 300 ms.
                        if (player.videoHeight == 0) {
                            adapter.loadImage(position) {
                                GalleryPagerAdapter.fadeView(player.thumbnail, 1.0f, 300L)
                            }
                        }

                        // When the page is selected and may play, state 0 loads the video, and
                        // state 3 restarts the existing MediaPlayer and moves to 2. Other states
                        // are left alone.
                        if (isSelected) {
                            if (player.playbackPosition == 0) {
                                Log.e(
                                    "loadVideo($i)",
                                    "selectedPage = $position Загружаем видос"
                                )
                                adapter.loadVideo2(position, surfaceSize)
                            } else if (player.playbackPosition == 3) {
                                Log.e(
                                    "resumeVideo($i)",
                                    "selectedPage = $position снимаем с паузы"
                                )
                                items
                                    .getOrNull(position)
                                    ?.player
                                    ?.let {
                                        // The state is checked again on the player looked up by
                                        // position, which is this same page's player.
                                        if (it.playbackPosition == 3) {
                                            it.mediaPlayer?.start()
                                            it.playbackPosition = 2
                                        }
                                    }
                            }
                        } else {
                            // When the page is selected but may not play, as when canPlayback goes
                            // false, a player in state 2 is paused.
                            if (player.playbackPosition == 2) {
                                Log.e(
                                    "pauseVideo($i)",
                                    "selectedPage = $position Выключаем видео (ставим на паузу)"
                                )
                                adapter.pauseVideo2(i)
                            }
                        }
                    } else if (i > position - unloadDistance && i < position + unloadDistance) {
                        if (player.playbackPosition == 2) {
                            Log.e(
                                "pauseVideo($i)",
                                "selectedPage = $position Выключаем видео (ставим на паузу)"
                            )
                            adapter.pauseVideo2(i)
                        }
                    } else {
                        // Pages outside the unload distance release their player and thumbnail.
                        player.let { page ->
                            if (page.playbackPosition != 0) {
                                // A player in any state other than 0 has surfaceReady cleared. Its
                                // MediaPlayer is then stopped, reset and released, and replaced by
                                // a fresh one on the same surface with state 0, so the page can
                                // load again later. If the page has no MediaPlayer, only
                                // surfaceReady is cleared.
                                items
                                    .getOrNull(i)
                                    ?.player
                                    ?.let {
                                        it.surfaceReady = false
                                        it.mediaPlayer?.apply {
                                            stop()
                                            reset()
                                            release()

                                            it.mediaPlayer = null
                                            it.mediaPlayer = MediaPlayer()
                                            it.mediaPlayer?.setSurface(it.surface)
                                            it.playbackPosition = 0
                                        }
                                    }
                            }

                            // The thumbnail image is cleared and videoHeight is reset to 0, so the
                            // next time this page is selected, loadImage is called again.
                            if (page.videoHeight != 0) {
                                items
                                    .getOrNull(i)
                                    ?.player
                                    ?.let {
                                        if (it.videoHeight != 0) {
                                            it.thumbnail.setImageResource(0)
                                            it.videoHeight = 0
                                        }
                                    }
                            }
                        }
                    }
                } else {
                    message += " -1"
                }
            }
            // Logs one videoHeight per page, or -1 where a page has no player; for example,
            // imageIsPreparedState[ 0 720 -1 ].
            Log.e("onPageSelected($position,$isSelected)", "$message ]")
        }
    }
}
