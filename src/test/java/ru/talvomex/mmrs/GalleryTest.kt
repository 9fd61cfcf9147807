package ru.talvomex.mmrs

import android.content.Intent
import android.view.View
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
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
}
