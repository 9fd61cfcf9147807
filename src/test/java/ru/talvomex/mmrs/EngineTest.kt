package ru.talvomex.mmrs

import android.Manifest
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import api.model.JsonFileReader
import app.activation.AppConstants
import cn.garretix.CameraDevice
import cn.garretix.sdk.IGarreTixController
import cn.garretix.sdk.VideoRenderer
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.yandex.metrica.YandexMetrica
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoActivity
import ru.talvomex.mmrs.cameraeasyar2.FullscreenVideoView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.concurrent.thread

/**
 * The AR engine on the camera screen: the cn.garretix stand-in's camera shows the image file given
 * as input, and the controller's tracking loop runs on it as the GL thread runs it on a device.
 */
@RunWith(RobolectricTestRunner::class)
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
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The camera screen as the launcher opens it after onboarding, camera permission granted. */
    private fun camera(): CameraActivity {
        AppHost.server
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen = Robolectric.buildActivity(CameraActivity::class.java, Intent(app, CameraActivity::class.java)).setup()
        idle()
        val activity = screen!!.get()
        activity.controller!!.apply { initGL(); resizeGL(720, 1280) }
        return activity
    }

    /** Frames rendered on a thread of their own, as GLView's GL thread does, the main looper running meanwhile. */
    private fun frames(controller: IGarreTixController, count: Int = 3) = repeat(count) {
        var failure: Throwable? = null
        val gl = thread { try { controller.render() } catch (t: Throwable) { failure = t } }
        while (gl.isAlive) { idle(); Thread.sleep(5) }
        // what the GL thread posted to the main thread runs as the clock moves on by a frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        failure?.let { throw it }
    }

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
}
