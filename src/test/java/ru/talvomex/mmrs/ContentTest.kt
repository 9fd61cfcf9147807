/*
 * Robolectric tests of marker content loading. The first zips an OBJ model with its MTL file, has
 * Extractor3D unpack it beside the archive, then parses the OBJ through abc3d's native calls and
 * wraps each material's face slice and material record in MaterialData. The second fetches the
 * zodiac feed through Retrofit with a SimpleXML converter and stores it in the Room database that
 * DatabaseUtils opens, on a separate thread. Both first start a GalleryActivity, since the loaders
 * act only while an activity is current.
 */
package ru.talvomex.mmrs

import android.content.Intent
import android.os.Looper
import app.camera.ar.Extractor3D
import app.camera.ar.MaterialMapType
import app.zodiac.DatabaseUtils
import app.zodiac.HoroscopeEntity
import app.zodiac.ZodiacApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import ru.talvomex.mmrs.cameraeasyar2.material.Extractor3DModel
import ru.talvomex.mmrs.cameraeasyar2.material.Extractor3DModel.ExtractStatus
import ru.talvomex.mmrs.cameraeasyar2.material.MaterialData
import ru.talvomex.mmrs.cameraeasyar2.material.abc3d
import ru.talvomex.mmrs.gallery.GalleryActivity
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.concurrent.thread

/** J6: marker content — 3D model archives, zodiac horoscope cache. */
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    /** The content loaders act only while an activity is current, as on the camera screen. */
    private fun startActivity() {
        val app = RuntimeEnvironment.getApplication()
        // The gallery is opened with showAll set, and the looper is idled so that its startup
        // posts run before the loaders are used.
        Robolectric.buildActivity(GalleryActivity::class.java, Intent(app, GalleryActivity::class.java).putExtra("showAll", true)).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each map entry becomes one zip entry holding the text's UTF-8 bytes.
     */
    private fun zip(file: File, entries: Map<String, String>) = ZipOutputStream(file.outputStream()).use { out ->
        entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()); out.closeEntry() }
    }

    @Test
    fun objArchiveIsExtractedAndParsedIntoVerticesAndMaterials() {
        startActivity()
        val path = File(RuntimeEnvironment.getApplication().filesDir, "orders/id1/model.zip").apply { parentFile!!.mkdirs() }
        // The OBJ has five vertices and four UV pairs; a quad uses red, two triangles use blue,
        // and the __MACOSX entry must not survive extraction.
        zip(path, mapOf(
            "model/cube.obj" to "mtllib cube.mtl\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\n" +
                "usemtl red\nf 1/1 2/2 3/3 4/4\nusemtl blue\nf 1/1 2/2 5/3\nf 2/2 3/3 5/4\n",
            "model/cube.mtl" to "newmtl red\nKd 1 0 0\nmap_Kd red.png\nnewmtl blue\nKd 0 0 1\nillum 2\n",
            "__MACOSX/model/._cube.obj" to "junk"))
        val status = Extractor3DModel()
        // run() is called on the test thread, so extraction has finished before the status is
        // read.
        Extractor3D(status, path.path).run()
        assertEquals(ExtractStatus.EXTRACTED, status.status)
        // After success the archive is deleted and its content sits in the path plus ".dir".
        assertFalse(path.exists())
        assertFalse(File("$path.dir/__MACOSX").exists())

        val obj = File("$path.dir/model/cube.obj")
        val data = abc3d.abc3d_obj_buffers_data_t.ByReference()
        abc3d.INSTANCE.abc3d_parse_obj_file(obj.path, data)
        abc3d.INSTANCE.abc3d_construct_output_vertex_buffer(data, null)
        // a quad (2 triangles) in red, 2 triangles in blue
        assertEquals(12, data.vertex_buffer_data.vertex_count.toInt())
        assertEquals(2, data.materials_length.toInt())
        // share offsets the native array pointer by i times the struct size to view the i-th face
        // slice; the materials below are read the same way.
        val slices = (0 until data.attrib.material_faces_length.toInt()).map { i ->
            abc3d.material_face_slices_t.ByReference(data.attrib.material_faces.pointer.share(i.toLong() * abc3d.INSTANCE.sizeof_material_face()))
        }
        val materials = (0 until data.materials_length.toInt()).map { i ->
            abc3d.tinyobj_material_t.ByReference(data.materials.pointer.share(i.toLong() * abc3d.INSTANCE.sizeof_material()))
        }
        // Index 0 is red and 1 is blue because slices and materials follow the usemtl and newmtl
        // order in the files.
        val red = MaterialData(data.vertex_buffer_data, slices[0], materials[0], obj.path)
        val blue = MaterialData(data.vertex_buffer_data, slices[1], materials[1], obj.path)
        assertEquals("red", red.materialName)
        assertEquals(mapOf(MaterialMapType.DIFFUSE to "red.png"), red.textureNames)
        // Red's quad becomes 2 triangles, 6 vertices.
        assertEquals(6, red.faceSlices.vertex_count.toInt())
        assertEquals(listOf(0f, 0f, 1f), blue.diffuse.toList())
        assertEquals(2, blue.illumModel)
        assertTrue(blue.textureNames.isEmpty())
        abc3d.INSTANCE.abc3d_free_obj_buffers(data)

        // an archive without the .zip extension is refused
        val rar = File(path.parentFile, "model.rar").apply { writeText("x") }
        val refused = Extractor3DModel()
        Extractor3D(refused, rar.path).run()
        assertEquals(ExtractStatus.ERROR, refused.status)
    }

    @Test
    fun zodiacFeedIsCachedForItsDay() {
        AppHost.server
        // Robolectric keeps statics between tests: forget a database that an earlier test's app opened.
        DatabaseUtils.database = null
        startActivity()
        val feed: HoroscopeEntity = Retrofit.Builder()
            .baseUrl(getLocalizedString("zodiac_url"))
            .addConverterFactory(SimpleXmlConverterFactory.create())
            .build()
            .create(ZodiacApi::class.java)
            .fetchHoroscope().execute().body()!!
        // The feed from the local server must carry today's date in the same format that the cache
        // is keyed by.
        val today = DatabaseUtils.formatToday()
        assertEquals(today, feed.dateToday)
        var cached: HoroscopeEntity? = null
        // It starts non-null so the assertNull below shows the lookup returned null rather than
        // never running.
        var otherDay: HoroscopeEntity? = HoroscopeEntity()
        var rows = 0
        // Room refuses the main thread; the app stores and reads on its own threads too
        thread {
            val dao = DatabaseUtils.getDatabase()!!.getResponseDao()
            dao.insertAll(feed)
            // The same feed inserted twice must still leave a single row, as the count checks.
            dao.insertAll(feed)
            cached = dao.findByDateToday(today)
            otherDay = dao.findByDateToday("01.01.2000")
            rows = dao.count2()
        }.join()
        assertEquals(1, rows)
        // Signs 3 and 11 sample both the today and tomorrow texts across the twelve signs.
        assertEquals(feed.getTodayForSign(3), cached!!.getTodayForSign(3))
        assertEquals(feed.getTomorrowForSign(11), cached!!.getTomorrowForSign(11))
        assertNull(otherDay)
    }
}
