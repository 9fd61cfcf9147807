/*
 * Drives the gallery screen under Robolectric against order directories the test writes into the
 * app's files dir, then checks rows, pagers, sound toggling, delete, share and save. Each test
 * builds orders with order() and opens GalleryActivity through open(), openWithMedia() or the
 * camera's button. It then finds rows by title with row(), which idles the main looper first so
 * the list has laid out. The @Before hook clears FileProvider's static root cache. The @After hook
 * destroys every recorded gallery controller, the camera if one was launched, and the shared
 * controller instance.
 */
package ru.talvomex.mmrs

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.lifecycle.Lifecycle
import android.view.View
import android.widget.CompoundButton
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.FileProvider
import app.gallery.video.GalleryPagerAdapter
import cn.garretix.sdk.IGarreTixController
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.gallery.GalleryActivity
import ru.talvomex.mmrs.gallery.GalleryItemViewPager
import java.io.File
import java.time.Duration

/** J9: the gallery of the orders stored on disk: rows with their pages, share, save, delete, empty view. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    /**
     * A getter rather than a stored value, so each access asks Robolectric for the application of
     * the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set only by the test that launches the camera; null otherwise, and closeScreens skips it
     * then.
     */
    private var camera: ActivityController<CameraActivity>? = null
    /**
     * Every gallery built by open() or from the camera's intent is added here, so closeScreens can
     * destroy it even when an assertion fails mid-test.
     */
    private val screens = mutableListOf<ActivityController<GalleryActivity>>()

    /**
     * FileProvider keeps each authority's roots in a static cache, filled by the first test of the
     * JVM that shares a file; Robolectric gives every test a files dir of its own, so a cached root
     * points at an earlier test's directory and getUriForFile refuses this test's files. Signals
     * whose delivery an earlier test left queued would never deliver again.
     */
    @Before
    fun forgetEarlierTestsStaticState() {
        // Then sCache, a private static field, is reached by reflection and emptied in place, so
        // the next share resolves its roots against this test's files dir.
        signalsNotWaiting()
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun closeScreens() {
        // Each gallery goes pause, stop, destroy, the reverse of the setup() that brought it to
        // resumed.
        screens.forEach { it.pause().stop().destroy() }
        // The camera test already paused and stopped its camera before opening the gallery, so
        // pause and stop run only while it is still at least STARTED; destroy runs either way.
        camera?.apply { if (get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) pause().stop() }?.destroy()
        // sharedInstance is static, so it is disposed and set to null here; otherwise the next
        // test would find this test's instance.
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
    }

    private fun open(): GalleryActivity {
        // showAll is true for every gallery opened this way; the camera path instead uses whatever
        // intent the camera built.
        val intent = Intent(app, GalleryActivity::class.java).putExtra("showAll", true)
        // setup() takes the activity through create, start, resume and visible, so the list is
        // populated before the caller reads it.
        return Robolectric.buildActivity(GalleryActivity::class.java, intent).also { screens += it }.setup().get()
    }

    @Test
    fun cameraGalleryTapListsEachStoredOrderWithItsPages() {
        camera = AppHost.launchCamera()
        // Two orders: Studio A with one page and Studio B with two, so the pagers below can tell a
        // one-page row from a two-page one.
        order(5, "Studio A")
        order(6, "Studio B", pages = 2)
        camera!!.get().findViewById<View>(R.id.gallery_bt).performClick()
        var intent: Intent? = null
        // Wall-clock deadline of 10 s, while each pass moves the looper's clock 100 ms, so the
        // loop gives up rather than hangs if nothing starts.
        val until = System.currentTimeMillis() + 10_000
        // With frames paced by the clock, the clock must move for the looper to get past a frame's barrier.
        while (intent == null && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            intent = shadowOf(app).nextStartedActivity
        }
        // intent!! fails with a NullPointerException if the deadline passed with nothing started.
        assertEquals(GalleryActivity::class.java.name, intent!!.component!!.className)
        // Every data source the media player opens reports a 1000 ms duration and no preparation
        // delay, so the rows' videos can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        // The camera is paused and stopped before the gallery is built, as when the gallery covers
        // it.
        camera!!.pause().stop()
        // Built from the camera's own intent, so this checks the extras the camera passes rather
        // than open()'s.
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, intent).also { screens += it }.setup().get()
        // One row per order directory: two orders give a count of 2.
        assertEquals(2, gallery.findViewById<ListView>(R.id.galleryList).adapter.count)
        val pages = listOf("Studio A", "Studio B").map { company ->
            (row(gallery, company).findViewById<GalleryItemViewPager>(R.id.GalleryRowPager).adapter as GalleryPagerAdapter).items.map { File(it.imagePath).name }
        }
        // Pages are compared by file name: Studio A's single page is marker.png, and Studio B's
        // two are marker.png and marker1.png, the names order() writes for pages 0 and 1.
        assertEquals(listOf(listOf("marker.png"), listOf("marker.png", "marker1.png")), pages)
        // The gallery's camera button goes back to the camera.
        gallery.findViewById<View>(R.id.snapshot_bt).performClick()
        // The 100 ms idle lets the queued start run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(CameraActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun soundOnOneRowMutesTheOtherRows() {
        order(5, "Studio A")
        order(6, "Studio B", pages = 2)
        // Media info is set before open() so the pagers' players can prepare.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        val gallery = open()
        // Both helpers go through row(), which idles the looper first, so each lookup sees the
        // list after the previous click's effects have run.
        fun sound(company: String) = row(gallery, company).findViewById<CompoundButton>(R.id.soundOnOffBt)
        fun pager(company: String) = row(gallery, company).findViewById<GalleryItemViewPager>(R.id.GalleryRowPager)
        // After one click on Studio B's toggle, B's pager and every item in it report unmuted.
        sound("Studio B").performClick()
        assertFalse(pager("Studio B").muted)
        assertTrue((pager("Studio B").adapter as GalleryPagerAdapter).items.none { it.isMuted })
        // Sound on another row: the first row goes quiet again.
        sound("Studio A").performClick()
        assertFalse(pager("Studio A").muted)
        // Turning Studio A's sound on flips Studio B back: its pager is muted, its toggle
        // unchecked and all its items muted.
        assertTrue(pager("Studio B").muted)
        assertFalse(sound("Studio B").isChecked)
        assertTrue((pager("Studio B").adapter as GalleryPagerAdapter).items.all { it.isMuted })
    }

    @Test
    fun noOrdersShowsTheEmptyView() {
        // No order() call, so the orders directory holds nothing for this test.
        val gallery = open()
        // The empty view is VISIBLE and the list GONE: the list is hidden rather than shown with
        // zero rows.
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.galleryEmptyView).visibility)
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.galleryList).visibility)
    }

    /** Stores order [id] of [company] with [pages] marker images and their videos, as an activation leaves it. */
    private fun order(id: Int, company: String, pages: Int = 1): File {
        // %010d pads the id to ten digits: id 6 gives orders/id0000000006, the path the share test
        // looks for.
        val dir = File(app.filesDir, "orders/id%010d".format(id))
        // mkdirs also creates orders/ the first time; for an existing directory it returns false
        // and leaves it as it is.
        dir.mkdirs()
        // Suffix per page: index 0 gets none and later pages their index, so pages = 2 gives
        // marker.png, video.mp4, marker1.png and video1.mp4.
        val names = (0 until pages).map { if (it == 0) "" else "$it" }
        // Each image is five bytes whose last is the order id, so images of different orders
        // differ; each video is eight zero bytes.
        names.forEach { n ->
            File(dir, "marker$n.png").writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), id.toByte()))
            File(dir, "video$n.mp4").writeBytes(ByteArray(8))
        }
        // qr.txt holds a query string carrying the order id in its path.
        File(dir, "qr.txt").writeText("cloud=0&qr=company/album/${id}_abc")
        // index.json gives the order's id and company, the company being the row title. Page i
        // links marker entry 2i to media entry 2i+1, so pages = 2 gives arMap entries 0→[1] and
        // 2→[3]. In mediaTable, the png entries carry type 0 and size 5 and the mp4 entries type 1
        // and size 8, the byte counts written above.
        File(dir, "index.json").writeText("""{"meta":{"id":"$id","company":"$company"},"hash":"h",
            "arMap":[${names.indices.joinToString(",") { """{"marker_i":${2 * it},"mediaContent":[${2 * it + 1}]}""" }}],
            "mediaTable":[${names.joinToString(",") { n -> """{"relativePath":"marker$n.png","type":0,"size":5,"modified_date":"2026-12-01 10:00:00"},
                          {"relativePath":"video$n.mp4","type":1,"size":8,"modified_date":"2026-12-01 10:00:00"}""" }}]}""")
        // The directory is returned so tests can check that it still exists or compare its file
        // list.
        return dir
    }

    /** The laid-out row of the gallery list whose title is [company]. */
    private fun row(gallery: GalleryActivity, company: String): View {
        // Idles 100 ms of looper time first so pending layout and binding finish before the
        // children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val list = gallery.findViewById<ListView>(R.id.galleryList)
        // Only laid-out children are searched, not every adapter position, so a row outside the
        // visible area is not found.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // On no match the error lists the titles seen and the adapter count, which tells a missing
        // row from one not yet laid out.
        return rows.firstOrNull { it.findViewById<TextView>(R.id.galleryItemTitle1).text.toString() == company }
            ?: throw AssertionError("no row $company in ${rows.map { it.findViewById<TextView>(R.id.galleryItemTitle1)?.text }} of ${list.adapter.count}")
    }

    /**
     * Used by the delete, share and save tests; media info is set before open() so the rows'
     * players can prepare.
     */
    private fun openWithMedia(): GalleryActivity {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        return open()
    }

    @Test
    fun deleteAfterYesRemovesOnlyThatOrdersDirectoryAndRow() {
        // Both orders exist so the test can show that only the chosen one is removed.
        val first = order(5, "Studio A")
        val second = order(6, "Studio B")
        val gallery = openWithMedia()
        row(gallery, "Studio B").findViewById<View>(R.id.galleryItemDeleteButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The negative answer comes first: after idling, Studio B's directory must still exist.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(second.exists())
        // A second tap shows a fresh dialog, getLatestDialog now returns it, and its positive
        // button confirms the delete.
        row(gallery, "Studio B").findViewById<View>(R.id.galleryItemDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.exists())
        // Studio A's directory survives, and the list drops to one row titled Studio A.
        assertTrue(first.exists())
        val list = gallery.findViewById<ListView>(R.id.galleryList)
        assertEquals(1, list.adapter.count)
        assertEquals("Studio A", row(gallery, "Studio A").findViewById<TextView>(R.id.galleryItemTitle1).text)
    }

    @Test
    fun shareSendsAllFilesOfTheRowsOrderInOneIntent() {
        order(5, "Studio A")
        val dir = order(6, "Studio B")
        val gallery = openWithMedia()
        row(gallery, "Studio B").findViewById<View>(R.id.galleryItemShareButton).performClick()
        // The started intent is a chooser; the send intent it wraps sits in EXTRA_INTENT.
        val chooser = shadowOf(gallery).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Every file of Studio B's directory is sent, matched by last path segment as sets so
        // their order does not matter: with one page these are marker.png, video.mp4, qr.txt and
        // index.json.
        assertEquals(dir.list()!!.toSet(), uris.map { it.lastPathSegment }.toSet())
        // Each URI carries the provider authority and Studio B's padded directory id, so no file
        // of order 5 is included.
        assertTrue(uris.all { it.authority == "ru.talvomex.mmrs.provider" && it.path!!.contains("id0000000006") })
    }

    @Test
    fun saveAsksForStorageAndCopiesTheImageIntoPictures() {
        val dir = order(5, "Studio A")
        val gallery = openWithMedia()
        row(gallery, "Studio A").findViewById<View>(R.id.galleryItemDownloadButton).performClick()
        // The download tap first requests storage with request code 334, and nothing is copied
        // yet.
        assertEquals(334, shadowOf(gallery).lastRequestedPermission.requestCode)
        // The copy is named by order id and image file: order 5's marker.png becomes 5_marker.png
        // in the public Pictures directory.
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "5_marker.png")
        assertFalse(saved.exists())
        // The permission is granted to the app and the result is delivered by hand with the same
        // code 334, as after the user accepts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        gallery.onRequestPermissionsResult(334, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The saved file matches the stored marker byte for byte.
        assertArrayEquals(File(dir, "marker.png").readBytes(), saved.readBytes())
    }
}
