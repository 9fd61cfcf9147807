package ru.talvomex.mmrs

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.talvomex.mmrs.gallery.GalleryActivity
import java.io.File

/** J9: the gallery lists the orders stored on disk, or shows its empty view. */
@RunWith(RobolectricTestRunner::class)
class GalleryTest {
    private fun open(): GalleryActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, GalleryActivity::class.java).putExtra("showAll", true)
        return Robolectric.buildActivity(GalleryActivity::class.java, intent).setup().get()
    }

    @Test
    fun storedOrderIsListed() {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "orders/id0000000005")
        dir.mkdirs()
        File(dir, "index.json").writeText("""{"meta":{"id":"5","company":"Studio"},"hash":"h"}""")
        File(dir, "qr.txt").writeText("cloud=0&qr=company/album/5_abc")
        val list = open().findViewById<ListView>(R.id.galleryList)
        assertEquals(1, list.adapter.count)
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun noOrdersShowsTheEmptyView() {
        val gallery = open()
        assertEquals(View.VISIBLE, gallery.findViewById<View>(R.id.galleryEmptyView).visibility)
        assertEquals(View.GONE, gallery.findViewById<View>(R.id.galleryList).visibility)
    }

    /** Stores order [id] of [company] with one marker image and its video, as an activation leaves it. */
    private fun order(id: Int, company: String): File {
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "orders/id%010d".format(id))
        dir.mkdirs()
        File(dir, "marker.png").writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), id.toByte()))
        File(dir, "video.mp4").writeBytes(ByteArray(8))
        File(dir, "qr.txt").writeText("cloud=0&qr=company/album/${id}_abc")
        File(dir, "index.json").writeText("""{"meta":{"id":"$id","company":"$company"},"hash":"h",
            "arMap":[{"marker_i":0,"mediaContent":[1]}],
            "mediaTable":[{"relativePath":"marker.png","type":0,"size":5,"modified_date":"2026-12-01 10:00:00"},
                          {"relativePath":"video.mp4","type":1,"size":8,"modified_date":"2026-12-01 10:00:00"}]}""")
        return dir
    }

    /** The laid-out row of the gallery list whose title is [company]. */
    private fun row(gallery: GalleryActivity, company: String): View {
        shadowOf(Looper.getMainLooper()).idle()
        val list = gallery.findViewById<ListView>(R.id.galleryList)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        return rows.firstOrNull { it.findViewById<TextView>(R.id.galleryItemTitle1).text.toString() == company }
            ?: throw AssertionError("no row $company in ${rows.map { it.findViewById<TextView>(R.id.galleryItemTitle1)?.text }} of ${list.adapter.count}")
    }

    private fun openWithMedia(): GalleryActivity {
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(1000, 0) }
        return open()
    }

    @Test
    fun deleteAfterYesRemovesOnlyThatOrdersDirectoryAndRow() {
        val first = order(5, "Studio A")
        val second = order(6, "Studio B")
        val gallery = openWithMedia()
        row(gallery, "Studio B").findViewById<View>(R.id.galleryItemDeleteButton).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(second.exists())
        row(gallery, "Studio B").findViewById<View>(R.id.galleryItemDeleteButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(second.exists())
        assertTrue(first.exists())
        val list = gallery.findViewById<ListView>(R.id.galleryList)
        assertEquals(1, list.adapter.count)
        assertEquals("Studio A", row(gallery, "Studio A").findViewById<TextView>(R.id.galleryItemTitle1).text)
    }

    @Test
    fun saveAsksForStorageAndCopiesTheImageIntoPictures() {
        val dir = order(5, "Studio A")
        val gallery = openWithMedia()
        row(gallery, "Studio A").findViewById<View>(R.id.galleryItemDownloadButton).performClick()
        assertEquals(334, shadowOf(gallery).lastRequestedPermission.requestCode)
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "5_marker.png")
        assertFalse(saved.exists())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        gallery.onRequestPermissionsResult(334, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertArrayEquals(File(dir, "marker.png").readBytes(), saved.readBytes())
    }
}
