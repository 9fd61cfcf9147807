package ru.talvomex.mmrs

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import androidx.lifecycle.Observer
import app.activation.AppConstants
import cn.garretix.CameraDevice
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import cn.garretix.sdk.GLView
import video.matcher.VisitkaBehaviour
import android.view.MotionEvent
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.ProfilePushMessageViewHolder
import ru.talvomex.mmrs.profiles.ProfileActivity
import ar.ui.InfoFragment
import app.camera.OjivaykaFragment
import app.camera3.LoadState
import app.camera3.ZodiakRenderer
import android.view.ViewGroup
import ru.talvomex.mmrs.cameraeasyar2.FullscreenStreamVideoActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import android.view.View
import javax.imageio.ImageIO

/**
 * The AR engine on the camera screen: the cn.garretix stand-in's camera shows the image file given
 * as input, and the controller's tracking loop runs on it as the GL thread runs it on a device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GlDriverShadow::class])
class EngineTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    private var screen: ActivityController<CameraActivity>? = null

    /** Frames come at a display's pace, so the screens' per-frame loops wait for the clock. */
    @Before
    fun vsync() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    }

    /** The screen goes away as on leaving the app: its GL view detaches, stopping the controller. */
    @After
    fun tearDown() {
        CameraDevice.setInputImagePath(null)
        screen?.pause()?.stop()?.destroy()
        idle()
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
        GLView.Width = 0
        GLView.Height = 0
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The camera screen as the launcher opens it after onboarding, camera permission granted. */
    private fun camera(): CameraActivity {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen = Robolectric.buildActivity(CameraActivity::class.java, Intent(app, CameraActivity::class.java)).setup()
        val activity = screen!!.get()
        // initialize() runs once the locale is ready, which may come from another thread.
        val end = System.currentTimeMillis() + 10_000
        while (activity.controller == null && System.currentTimeMillis() < end) { idle(); Thread.sleep(20) }
        idle()
        activity.controller!!.apply { initGL(); resizeGL(720, 1280) }
        return activity
    }

    /** Frames rendered on a thread of their own, as GLView's GL thread does, the main looper running meanwhile. */
    private fun frames(controller: IGarreTixController, count: Int = 3) = repeat(count) { AppHost.glFrame { controller.render() } }

    private fun png(name: String, width: Int, height: Int, pixel: (Int, Int) -> Boolean): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, if (pixel(x, y)) 0 else 0xFFFFFF)
        return tmp.newFile(name).also { ImageIO.write(image, "png", it) }
    }

    /** Records every value posted on [signals] while the screen is up. */
    private fun record(activity: CameraActivity, vararg signals: String): MutableList<String> {
        val seen = mutableListOf<String>()
        signals.forEach { name -> name.weakObserve(activity, Observer { seen += name }) }
        return seen
    }

    /** Renders frames until [done] holds, for at most 20 s. */
    private fun framesUntil(controller: IGarreTixController, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) frames(controller, 1)
    }

    @Test
    fun qrCodeInTheCameraFrameReachesTheControllersDelegate() {
        val text = "https://mmrs.example/qr/id48151_1"
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360)
        CameraDevice.setInputImagePath(png("qr.png", 360, 360) { x, y -> bits[x, y] }.path)
        val activity = camera()
        val controller = activity.controller!!
        val activator = controller.qrdelegate as QrActivator
        // the order is already active in this session, so the activator answers without downloading
        activator.activatedIds += 48151
        val answers = mutableListOf<Any?>()
        AppConstants.EVENT_ALREADY_ACTIVATED.weakObserve(activity, Observer { answers += it })

        framesUntil(controller) { answers.isNotEmpty() }

        assertEquals(mapOf("qr" to text, "id" to 48151), answers.first())
        // once the activator is done with it, the code is forgotten so that showing it again is taken again
        assertEquals("", controller.previewQrText)
    }

    /** An order as activation leaves it on disk: index.json, its marker image and its video. */
    private fun storedOrder(id: Int, meta: String, marker: File, withVideo: Boolean = true): File {
        val dir = File(app.filesDir, "orders/id%010d".format(id)).apply { mkdirs() }
        marker.copyTo(File(dir, "marker.png"))
        File(dir, "video.mp4").writeBytes(ByteArray(48))
        File(dir, "index.json").writeText("""{"meta":{"id":"$id","code":"$id",$meta},"hash":"h$id",
            "arMap":[{"marker_i":0,"mediaContent":[${if (withVideo) 1 else 0}]}],
            "mediaTable":[{"relativePath":"marker.png","type":1,"size":${marker.length()},"modified_date":""},
            {"relativePath":"video.mp4","type":2,"size":48,"modified_date":""}]}""")
        return dir
    }

    /** The camera without network, so that it takes the stored, complete orders without asking the server. */
    private fun offline() {
        val connectivity = app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
    }

    /** A blank wall for the camera to look at. */
    private fun wall() = png("wall.png", 320, 240) { _, _ -> false }

    /**
     * Stores video order [id] with [meta] (its clip, 10 s long, known to the device's media
     * framework) and opens the camera, offline, looking at [wall]. Returns the screen and the
     * order's directory.
     */
    private fun cameraWithVideoOrder(id: Int, meta: String, wall: File): Pair<CameraActivity, File> {
        val marker = png("marker.png", 320, 240) { x, y -> (x / 40 + y / 40) % 2 == 0 }
        val dir = storedOrder(id, meta, marker)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("file://${File(dir, "video.mp4").canonicalPath}")),
            ShadowMediaPlayer.MediaInfo(10_000, 0))
        offline()
        CameraDevice.setInputImagePath(wall.path)
        return camera() to dir
    }

    @Test
    fun storedVideoOrderPlaysWhileItsMarkerIsTracked() {
        val wall = wall()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val (activity, dir) = cameraWithVideoOrder(7001, "\"name\":\"Photo 7001\",\"category\":3", wall)
        val controller = activity.controller!!
        val signals = record(activity, AppConstants.SIGNAL_VIDEO_OPEN, AppConstants.SIGNAL_VIDEO_RESUME,
            AppConstants.SIGNAL_VIDEO_PAUSE)
        framesUntil(controller) { synchronized(controller.videoRenderers) { controller.videoRenderers.isNotEmpty() } }
        val renderer = synchronized(controller.videoRenderers) { controller.videoRenderers.first() }
        assertEquals(VideoRenderer::class.java, renderer.javaClass)

        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        framesUntil(controller) { players.any { it.state == ShadowMediaPlayer.State.STARTED } }
        assertEquals(listOf(AppConstants.SIGNAL_VIDEO_OPEN, AppConstants.SIGNAL_VIDEO_RESUME), signals)

        CameraDevice.setInputImagePath(wall.path)
        framesUntil(controller) { AppConstants.SIGNAL_VIDEO_PAUSE in signals }
        assertTrue(players.none { it.state == ShadowMediaPlayer.State.STARTED })
    }

    @Test
    fun companyPushShowsThreeSecondsAfterItsOrdersMarkerIsFoundAndOpensTheProfile() {
        AppHost.server
        // Order 106 is of company 7, which is not on the first page of the companies.
        val (activity, dir) = cameraWithVideoOrder(106, "\"name\":\"Order 106\",\"category\":3,\"companyId\":7", wall())
        val controller = activity.controller!!
        val view = activity.findViewById<View>(R.id.viewPushMessage)
        val push = view.tag as ProfilePushMessageViewHolder
        // The camera has fetched the companies of its orders and loaded the order's marker.
        framesUntil(controller) { push.profilesById.containsKey(7) && synchronized(controller.videoRenderers) { controller.videoRenderers.isNotEmpty() } }
        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        framesUntil(controller) { push.profileSource != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_900))
        assertEquals(View.INVISIBLE, view.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, view.visibility)
        assertTrue(AppHost.texts(view).containsAll(listOf("Studio 7 is near you", "Book a shoot")))
        // A tap opens the company's profile.
        view.performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(ProfileActivity::class.java.name, opened.component!!.className)
        assertEquals("push_message", opened.getStringExtra("from"))
        assertTrue(opened.getStringExtra("profileItem")!!.contains("\"company_id\":7"))
    }

    /** A self-animation order (category 11) that the activation server refuses: its marker opens the clip picker, without contacts. */
    @Test
    fun refusedSelfAnimationOrdersMarkerOpensTheClipPicker() {
        AppHost.server
        val (activity, dir) = cameraWithVideoOrder(7004, "\"name\":\"Clip 7004\",\"category\":11", wall())
        val controller = activity.controller!!
        framesUntil(controller) { QrActivator.activationConfig?.items?.any { it.id == 7004 } == true && synchronized(controller.videoRenderers) { controller.videoRenderers.isNotEmpty() } }
        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        framesUntil(controller) { activity.supportFragmentManager.fragments.any { it is OjivaykaFragment } }
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<OjivaykaFragment>().single()
        assertEquals("", picker.email)
        // With the video permission granted, "Choose a video" opens the gallery's picker at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO)
        picker.requireView().findViewById<View>(R.id.intro).findViewById<View>(R.id.btn_0).performClick()
        idle()
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    /** A category-0 order's marker shows today's horoscope of the first sign; its sign views pick another; share sends the picture. */
    @Test
    fun zodiacMarkerShowsTodaysHoroscopeItsSignsAndShares() {
        AppHost.server
        val wall = wall()
        val (activity, dir) = cameraWithVideoOrder(7005, "\"name\":\"Photo 7005\",\"category\":0", wall)
        val controller = activity.controller!!
        framesUntil(controller) { synchronized(controller.videoRenderers) { controller.videoRenderers.any { it is ZodiakRenderer } } }
        val zodiac = synchronized(controller.videoRenderers) { controller.videoRenderers.first { it is ZodiakRenderer } } as ZodiakRenderer
        fun texts(sign: String) = File("stubs/localserver/data/zodiac/texts.txt").readLines().first { it.startsWith("$sign|") }.split("|").drop(1)
        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        framesUntil(controller) { zodiac.zodiakState.state == LoadState.READY && zodiac.alpha == 1f }
        assertTrue(zodiac.zodiakState.content!!.text, zodiac.zodiakState.content!!.text in texts("capricorn"))
        assertEquals(1f, zodiac.alpha)

        val signs = activity.findViewById<ViewGroup>(R.id.zodiakSigns)
        signs.getChildAt(3).performClick()
        framesUntil(controller) { zodiac.zodiakState.state == LoadState.READY && zodiac.zodiakState.content?.title == "Aries" }
        assertTrue(zodiac.zodiakState.content!!.text in texts("aries"))
        activity.findViewById<View>(R.id.zodiakShare).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("test.png", shared.lastPathSegment)

        // Lost, the sign views and the share control go.
        CameraDevice.setInputImagePath(wall.path)
        framesUntil(controller) { signs.getChildAt(0).visibility == View.GONE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.zodiakShare).visibility)
    }

    @Test
    fun demoOrdersMarkerShowsTheDemoInfoUntilItIsClosed() {
        val wall = wall()
        AppHost.server
        // Order 104 is a demo order on the activation server (455).
        val (activity, dir) = cameraWithVideoOrder(104, "\"name\":\"Demo 104\",\"category\":3,\"companyId\":10", wall)
        val controller = activity.controller!!
        val fragments = activity.supportFragmentManager
        framesUntil(controller) { QrActivator.activationConfig?.items?.any { it.id == 104 } == true && synchronized(controller.videoRenderers) { controller.videoRenderers.isNotEmpty() } }
        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        framesUntil(controller) { fragments.findFragmentByTag("demo")?.view != null }
        val info = fragments.findFragmentByTag("demo") as InfoFragment
        // Closed, it stays away when the marker is found again.
        info.requireView().findViewById<View>(R.id.instr_close).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNull(fragments.findFragmentByTag("demo"))
        CameraDevice.setInputImagePath(wall.path)
        frames(controller, 5)
        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        frames(controller, 10)
        assertNull(fragments.findFragmentByTag("demo"))
    }

    @Test
    fun businessCardsPhoneButtonDialsTheNumber() {
        val marker = png("card.png", 320, 240) { x, y -> (x / 32 + y / 48) % 2 == 0 }
        val wall = wall()
        val dir = storedOrder(7002, "\"name\":\"Card 7002\",\"category\":6," +
            "\"visitka\":{\"name\":\"Anna\",\"phone\":\"+7 900 111-22-33\"}", marker, withVideo = false)
        offline()
        CameraDevice.setInputImagePath(wall.path)
        val activity = camera()
        val controller = activity.controller!!
        // the surface size as the GL thread reports it to the view
        GLView.Width = 720
        GLView.Height = 1280
        framesUntil(controller) { synchronized(controller.videoRenderers) { controller.videoRenderers.any { it is VisitkaBehaviour } } }
        val card = synchronized(controller.videoRenderers) { controller.videoRenderers.first { it is VisitkaBehaviour } } as VisitkaBehaviour

        // found, the card draws its layout (on the main thread) and places its buttons from it
        CameraDevice.setInputImagePath(File(dir, "marker.png").path)
        framesUntil(controller) { card.buttonEntries.isNotEmpty() }
        frames(controller, 2)
        // after the avatar, the phone button comes first
        val phone = card.buttonEntries[1].renderer
        assertTrue(phone.visible)
        val center = phone.getCenter()
        val x = 360f * (1 + center.x)
        val y = 640f * (1 - center.y)
        val glView = activity.glView!!
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        glView.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0))
        idle()

        val dial = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, dial.action)
        assertEquals("tel:+79001112233", dial.dataString)
    }

    @Test
    fun fullscreenVideoStartsAtThePositionPassed() {
        val clip = tmp.newFile("clip.mp4").path
        val intent = Intent(app, FullscreenVideoActivity::class.java)
            .putExtra(AppConstants.EXTRA_VIDEO_PATH, clip)
            .putExtra(AppConstants.EXTRA_START_POSITION, 12_000L)
            .putExtra(AppConstants.EXTRA_VIDEO_ASPECT, floatArrayOf(16f, 9f))
        val activity = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup().get()
        val videoView = activity.findViewById<FullscreenVideoView>(R.id.video_view)
        assertEquals(clip, shadowOf(videoView).videoURIString)

        // the platform's VideoView has prepared the clip (60 s)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val player = MediaPlayer().apply { setDataSource(clip); prepare() }
        shadowOf(videoView).onPreparedListener.onPrepared(player)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(32))
        assertEquals(12_000, player.currentPosition)
    }

    /** A streamed clip's fullscreen screen pauses it while the screen is away and plays on when it is back. */
    @Test
    fun fullscreenStreamPausesWhileItsScreenIsAway() {
        val intent = Intent(app, FullscreenStreamVideoActivity::class.java)
            .putExtra(AppConstants.EXTRA_VIDEO_PATH, "http://localhost:8765/web/images/review.mp4")
        val stream = Robolectric.buildActivity(FullscreenStreamVideoActivity::class.java, intent).setup()
        val player = stream.get().player!!
        assertTrue(player.playWhenReady)
        stream.pause()
        assertFalse(player.playWhenReady)
        stream.resume()
        assertTrue(player.playWhenReady)
        stream.pause().stop().destroy()
    }
}
