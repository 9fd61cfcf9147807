package ru.talvomex.mmrs

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import api.model.MirrorsHealthChecker
import cn.garretix.CameraDevice
import cn.garretix.sdk.IGarreTixController
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import app.activation.AppConstants
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity
import ru.talvomex.mmrs.gallery.GalleryActivity
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import java.awt.image.BufferedImage
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import javax.imageio.ImageIO

/**
 * J5: QR activation and content download, run from the camera screen: its engine reads the QR in
 * the camera's frame and hands the text to the screen's QrActivator.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlDriverShadow::class])
class ActivationTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    private var screen: ActivityController<CameraActivity>? = null

    @Before
    fun fresh() {
        // Controllers of earlier tests are finalized now, not during this test: finalizing one disposes
        // the engine state that all controllers share (GarreTix44Controller.isInitialized).
        System.gc()
        System.runFinalization()
        AppHost.server
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        QrActivator.activationConfig = null
        DialogManager.shownIds.clear()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun close() {
        // The success message closes itself 2 s after it shows, from a timer thread: that happens
        // while this test's screen is still up, and what it posts is delivered.
        Thread.sleep(2_100)
        CameraDevice.setInputImagePath(null)
        closeCamera()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    /** The user leaves the camera screen. */
    private fun closeCamera() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        screen?.pause()?.stop()?.destroy()
        screen = null
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** One frame rendered on a thread of its own, as GLView's GL thread does. */
    private fun frame(activity: CameraActivity) = AppHost.glFrame { activity.controller!!.render() }

    private fun image(text: String?): File {
        val size = 240
        val matrix = text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, size, size) }
        val picture = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until size) for (y in 0 until size) picture.setRGB(x, y, if (matrix?.get(x, y) == true) 0 else 0xFFFFFF)
        return tmp.newFile().also { ImageIO.write(picture, "png", it) }
    }

    /** The camera screen after its first frames, once it has loaded its markers and is ready for QRs. */
    private fun camera(): CameraActivity {
        screen = Robolectric.buildActivity(CameraActivity::class.java, Intent(app, CameraActivity::class.java)).setup()
        val activity = screen!!.get()
        CameraDevice.setInputImagePath(image(null).path)
        val end = System.currentTimeMillis() + 20_000
        while (activity.controller == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        // The window's first traversal, a frame later, attaches the GL view, which starts the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.controller!!.apply { initGL(); resizeGL(720, 1280) }
        while (!activity.isReadyForUi() && System.currentTimeMillis() < end) frame(activity)
        assertTrue(activity.isReadyForUi())
        return activity
    }

    /** Shows [qr] to the camera; what the latest dialog shows once [until] holds (or after 20 s). */
    private fun scan(activity: CameraActivity, qr: String, until: (List<String>) -> Boolean = { false }): List<String> {
        CameraDevice.setInputImagePath(image(qr).path)
        val end = System.currentTimeMillis() + 20_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            frame(activity)
            shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppHost.texts(it.window!!.decorView) } ?: emptyList()
            if (until(shown)) break
            Thread.sleep(20)
        }
        return shown
    }

    /** Shows [qr] until its order is activated; the user closes the success dialog, which ends the QR's processing. */
    private fun activate(activity: CameraActivity, qr: String) {
        assertTrue(scan(activity, qr) { "Photo activated" in it }.contains("Photo activated"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alert_restart).performClick()
    }

    private fun dismissDialog() {
        ShadowDialog.getLatestDialog()?.let(Dialog::dismiss)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    private fun post(body: String): String {
        val connection = URL(getLocalizedString("activation_url")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.reader().readText()
    }

    @Test
    fun goodQrActivatesAndExtractsTheOrder() {
        val activity = camera()
        val qr = "https://photo.example/ar?cloud=0&qr=10/album/101_abc"
        assertTrue(scan(activity, qr) { "Photo activated" in it }.contains("Photo activated"))
        val dir = File(activity.filesDir, "orders/id0000000101")
        assertEquals(766L, File(dir, "marker.jpg").length())
        assertEquals(48L, File(dir, "video.mp4").length())
        assertTrue(File(dir, "index.json").readText().contains("h101-1"))
        assertEquals(qr, File(dir, "qr.txt").readText())
        assertFalse(File(dir, "data.zip").exists() || File(dir, "__MACOSX").exists())
        assertTrue(File(activity.filesDir, "orders/activations.json").readText().contains("\"id\":101"))
        assertTrue(AppHost.server.posted.any { it.first == "activation/activate" && it.second.contains("\"metaIds\":[101]") })
        // Another company's order, scanned next, is extracted likewise.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alert_restart).performClick()
        activate(activity, "cloud=0&qr=7/album/106_s7")
        assertEquals(listOf(766L, 48L), listOf("marker.jpg", "video.mp4").map { File(activity.filesDir, "orders/id0000000106/$it").length() })
    }

    /** J6: a photo order (category 3) activated by its QR plays on its marker, pauses off it and goes full screen. */
    @Test
    fun photoOrderActivatedByItsQrPlaysOnItsMarker() {
        val dir = File(app.filesDir, "orders/id0000000105")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file://${File(dir, "video.mp4").canonicalPath}")),
            ShadowMediaPlayer.MediaInfo(10_000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val activity = camera()
        activate(activity, "cloud=0&qr=10/album/105_photo")
        fun show(image: File, playing: Boolean) {
            CameraDevice.setInputImagePath(image.path)
            val end = System.currentTimeMillis() + 20_000
            while (players.any { it.state == ShadowMediaPlayer.State.STARTED } != playing && System.currentTimeMillis() < end) frame(activity)
            assertEquals(playing, players.any { it.state == ShadowMediaPlayer.State.STARTED })
        }
        show(File(dir, "marker.jpg"), true)
        show(image(null), false)
        show(File(dir, "marker.jpg"), true)
        activity.findViewById<View>(R.id.fullscreenButton).performClick()
        val fullscreen = shadowOf(app).nextStartedActivity
        assertEquals(FullscreenVideoActivity::class.java.name, fullscreen.component!!.className)
        assertEquals("file://" + File(dir, "video.mp4").canonicalPath, fullscreen.getStringExtra(AppConstants.EXTRA_VIDEO_PATH))
        assertEquals(players.first { it.state == ShadowMediaPlayer.State.PAUSED }.currentPositionRaw.toLong(),
            fullscreen.getLongExtra(AppConstants.EXTRA_START_POSITION, -1))
        // The gallery opened from the camera lists the activated order under its company.
        activity.findViewById<View>(R.id.gallery_bt).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(listOf("Demo Photo Studio"), AppHost.texts(gallery.findViewById(R.id.galleryList)).filter { it == "Demo Photo Studio" })
    }

    @Test
    fun returningToTheCameraReactivatesTheStoredOrderFromItsFiles() {
        val activity = camera()
        activate(activity, "cloud=1&qr=10/album/101_abc")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val video = File(activity.filesDir, "orders/id0000000101/video.mp4").apply { setLastModified(1_000) }
        fun requests() = AppHost.server.posted.count { it.first == "activation/activate" && it.second.contains("\"metaIds\":[101]") }
        val before = requests()
        // The user leaves the app and comes back with the camera pointed elsewhere: the camera asks
        // for its stored orders and activates them again from the files it has.
        CameraDevice.setInputImagePath(image(null).path)
        screen!!.pause().stop().restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity.controller!!.apply { initGL(); resizeGL(720, 1280) }
        val end = System.currentTimeMillis() + 20_000
        while (101 !in activity.qrDelegate!!.activatedIds && System.currentTimeMillis() < end) frame(activity)
        assertTrue(101 in activity.qrDelegate!!.activatedIds)
        assertEquals(before + 1, requests())
        assertEquals(1_000L, video.lastModified())
    }

    /** J15: the start pings the locale's content mirror and its backup; once the header shows, the flash switch's 5 s hold lists both, and downloads take the fastest. */
    @Test
    fun flashSwitchHoldListsTheCheckedMirrors() {
        AppHost.launch(steps = 1)
        val activity = camera()
        activate(activity, "cloud=0&qr=10/album/101_abc")
        val header = activity.findViewById<View>(R.id.title_bar)
        val end = System.currentTimeMillis() + 20_000
        while (header.visibility != View.VISIBLE && System.currentTimeMillis() < end) frame(activity)
        AppHost.hold(activity.findViewById(R.id.flashSwitch))
        val lines = activity.findViewById<TextView>(R.id.mirrorihChekerList).text.lines()
        assertEquals("storage_yandex mirrors:", lines[0])
        assertEquals(lines.toString(), 2, lines.count { it.matches(Regex("[-+ ] localhost ping: \\d+")) })
        assertEquals(MirrorsHealthChecker.entries.first().link, getLocalizedString("storage_yandex"))
    }

    @Test
    fun refusalsShowTheirMessages() {
        // A QR without an order id is refused without a dialog, so the scanner goes on.
        ShadowLog.clear()
        scan(camera(), "cloud=0&qr=10/album/abc") { ShadowLog.getLogsForTag(QrActivator.TAG).any { "Wrong QR code" in it.msg } }
        assertTrue(ShadowLog.getLogsForTag(QrActivator.TAG).any { "completeWithError" in it.msg && "Wrong QR code" in it.msg })

        // Each refused order is scanned on a visit of its own to the camera; the user closes its message.
        fun refused(qr: String, message: String, offline: Boolean = false): CameraActivity {
            closeCamera()
            val activity = camera()
            if (offline) shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
            assertTrue(scan(activity, qr) { message in it }.contains(message))
            dismissDialog()
            return activity
        }
        // An order the activation server does not know (404).
        refused("cloud=0&qr=10/album/999_xyz", "Photo not found")
        // An order that has not been bought.
        val activity = refused("cloud=0&qr=10/album/102_nb", "This photo has not been purchased")
        assertFalse(File(activity.filesDir, "orders/id0000000102/marker.jpg").exists())
        // Order 103 allows one device, and another phone has taken it (406).
        post("""{"metaIds":[103],"deviceId":"another-phone"}""")
        refused("cloud=0&qr=10/album/103_lim", "The activation limit is reached")
        refused("cloud=0&qr=10/album/104_demo", "No connection", offline = true)
    }
}
