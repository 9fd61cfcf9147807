package ru.talvomex.mmrs

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.Observer
import app.activation.BuildType
import app.activation.AppConstants
import app.logging.LogcatRecorder
import app.logging.StopRecordingTask
import com.google.android.gms.instantapps.InstantAppsClient
import com.yandex.metrica.YandexMetrica
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import cn.garretix.sdk.IGarreTixController
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import cn.garretix.CameraDevice
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity

/** J14 push, deep links, analytics and instant-app import; J15 logcat recording. */
@RunWith(RobolectricTestRunner::class)
class PushDebugTest {
    @Before
    fun fresh() = hostStateFresh()

    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // What the screens posted (signals, a pending redraw) runs before they go, and their
        // windows are gone before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        screens.reversed().forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
        MyApp.currentActivity = null
        QrActivator.pendingRemoteQRs.clear()
        CameraDevice.setInputImagePath(null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The camera as the entry screen starts it, with a stored firstEnter and the camera permission. */
    private fun camera(started: Intent?): CameraActivity {
        // The camera re-posts a frame callback every frame: frames advance with the clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val screen = Robolectric.buildActivity(CameraActivity::class.java, started).setup()
        screens += screen
        await { screen.get().controller }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return screen.get()
    }

    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** One frame rendered on a thread of its own, as GLView's GL thread does. */
    private fun frame(camera: CameraActivity) = AppHost.glFrame { camera.glView!!.doGLFrame() }

    @Test
    @Config(shadows = [GlDriverShadow::class])
    fun deepLinkQueuesTheCompanyQrAndTheCameraActivatesItThroughTheServer() {
        val app = RuntimeEnvironment.getApplication()
        QrActivator.pendingRemoteQRs.clear()
        AppHost.server
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val link = "https://photo.example/ar?cloud=0&qr=10/album/101_abc"
        val entry = Robolectric.buildActivity(EntryPointActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        screens += entry
        assertEquals(listOf(link), QrActivator.pendingRemoteQRs)
        // The camera films a blank wall.
        val blank = File(app.cacheDir, "blank.png")
        ImageIO.write(BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB), "png", blank)
        CameraDevice.setInputImagePath(blank.path)
        val camera = camera(AppHost.awaitStarted())
        // Its first frame (GL surface created and sized, a frame drawn) runs MarkerLoader, which
        // pops the queued QR.
        camera.controller!!.apply { initGL(); resizeGL(720, 1280) }
        val qr = File(camera.filesDir, "orders/id0000000101/qr.txt")
        val end = System.currentTimeMillis() + 20_000
        while (!qr.exists() && System.currentTimeMillis() < end) frame(camera)
        assertEquals(link, qr.readText())
        assertTrue(AppHost.server.posted.any { it.first == "activation/activate" && it.second.contains("\"metaIds\":[101]") })
        // The order's content is loaded, which ends the QR's processing.
        val loaded = System.currentTimeMillis() + 20_000
        while (camera.qrDelegate!!.isQrProcessing && System.currentTimeMillis() < loaded) frame(camera)
        assertFalse(camera.qrDelegate!!.isQrProcessing)
        // A silent push's company QR, arriving while the camera is idle, is activated at once;
        // a link with company id 0, arriving while that runs, is dropped instead of queued.
        val pushed = "cloud=0&qr=10/album/104_demo"
        entry.newIntent(Intent("ru.talvomex.mmrs.action.ymp.SILENT_PUSH_RECEIVE").putExtra(".extra.payload", pushed))
        entry.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/?qr=0/album/1_abc")))
        assertEquals(emptyList<String>(), QrActivator.pendingRemoteQRs)
        await { AppHost.server.posted.any { it.first == "activation/activate" && it.second.contains("\"metaIds\":[104]") }.takeIf { it } }
    }

    @Test
    fun reportedEventReachesAnalyticsWithItsParameters() {
        YandexMetrica.clearReportedEvents()
        val onboarding = AppHost.launch(steps = 2).last()
        onboarding.findViewById<View>(R.id.photographer_info).performClick()
        idle()
        val event = YandexMetrica.getReportedEvents().single { it.name == AppConstants.onboardingPhotographerLink }
        assertEquals(mapOf("from" to "onboarding"), event.attributes)
    }

    @Test
    fun instantAppZipWithTwoIndexJsonEntriesSavesTwoQrs() {
        val qrs = listOf("cloud=0&qr=12/album/2_bbb", "cloud=0&qr=12/album/1_aaa")
        val zip = File(RuntimeEnvironment.getApplication().cacheDir, "instant.zip")
        ZipOutputStream(zip.outputStream()).use { out ->
            qrs.forEachIndexed { i, qr ->
                val dir = "files/orders/id%010d/".format(i + 1)
                out.putNextEntry(ZipEntry(dir + "qr.txt"))
                out.write(qr.toByteArray())
                out.putNextEntry(ZipEntry(dir + "index.json").apply { time = 1_700_000_000_000L + i * 60_000L })
                out.write("""{"meta":{"id":"${i + 1}","configValue":"$qr"}}""".toByteArray())
            }
        }
        InstantAppsClient.setInstantAppData(zip)
        // the import is StartupFlowAction's path below API 26
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            AppHost.launch(steps = 1)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
            InstantAppsClient.setInstantAppData(null)
        }
        val saved = json.decodeFromString(ListSerializer(String.serializer()), AppConstants.INSTANT_QRS.loadStringVar())
        assertEquals(qrs, saved)
    }

    /** J15: the camera's settings fragment; logcat recording starts only after its arithmetic question. */
    @Test
    fun settingsStartLogcatRecordingOnTheRightAnswerAndTheSwitchStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val deviceLog = File("target/logcat.txt").apply { delete() }
        val previous = ShadowLog.stream
        ShadowLog.stream = PrintStream(FileOutputStream(deviceLog, true), true)
        try {
            AppHost.launch(steps = 1)
            val camera = camera(AppHost.started.single())
            val settings = camera.supportFragmentManager.findFragmentById(R.id.settingsFragment)!!.requireView()
            val task = settings.findViewById<TextView>(R.id.textView).text.toString()
            val answer = task[0].digitToInt() * task[5].digitToInt() - task[4].digitToInt()
            val writeLogs = settings.findViewById<CheckBox>(R.id.pref_writelogs)
            val errors = mutableListOf<Any>()
            AppConstants.ACTION_ERROR.weakObserve(camera, Observer { errors += it })
            idle()
            errors.clear()
            settings.findViewById<EditText>(R.id.editTextNumber).setText("${answer + 1}")
            writeLogs.isChecked = true
            // the redrawn check box waits for the next frame, the posted alert after it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            assertNull(LogcatRecorder.process)
            assertEquals(0, 0.loadVar("logcatrecording"))
            assertEquals("Wrong value for $task", (errors.single() as Map<*, *>)[AppConstants.KEY_MESSAGE])

            writeLogs.isChecked = false
            settings.findViewById<EditText>(R.id.editTextNumber).setText("$answer")
            writeLogs.isChecked = true
            assertEquals(1, 0.loadVar("logcatrecording"))
            val process = await { LogcatRecorder.process }
            Log.w("PushDebugTest", "recorded line")
            val log = File("".getRootDirectory(), "app_log.txt")
            await { log.takeIf { it.readText().contains("recorded line") } }
            writeLogs.isChecked = false
            Log.w("PushDebugTest", "stop")
            // the stop task ends by storing the state off
            await { if (0.loadVar("logcatrecording") == 0) true else null }
            assertFalse(process.isAlive)
            assertNull(LogcatRecorder.process)
            // "View log" opens the file through the project's runnable: a share chooser with its URI.
            settings.findViewById<View>(R.id.viewlog).performClick()
            idle()
            val chooser = shadowOf(camera).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("app_log.txt", shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)

            // DEBUG-R switches the build type and keeps it; unchecking goes back to RELEASE.
            val debugR = settings.findViewById<CheckBox>(R.id.logcheck)
            debugR.isChecked = true
            assertEquals(BuildType.DEBUG_REMOTE, QrActivator.buildType)
            assertEquals(BuildType.DEBUG_REMOTE.ordinal, 0.loadVar("debug"))
            debugR.isChecked = false
            assertEquals(BuildType.RELEASE, QrActivator.buildType)
        } finally {
            ShadowLog.stream = previous
        }
    }

    /** The device's logcat is the stand-in stubs/bin/logcat, streaming what ShadowLog writes to target/logcat.txt. */
    @Test
    fun logcatRecordingResumesAfterRestartWritesTheLogAndStops() {
        val app = RuntimeEnvironment.getApplication() as MyApp
        val deviceLog = File("target/logcat.txt").apply { delete() }
        val previous = ShadowLog.stream
        ShadowLog.stream = PrintStream(FileOutputStream(deviceLog, true), true)
        try {
            "logcatrecording".saveIntVar(1)
            app.onCreate() // a restart with recording left on resumes it
            assertEquals(2, 0.loadVar("logcatrecording"))
            val process = await { LogcatRecorder.process }
            val log = File("".getRootDirectory(), "app_log.txt")
            await { log.takeIf { it.exists() && it.readText().contains("LOG_APP_END") } }
            // unchecking "write logs" (SwitchListener) stops the reader and runs StopRecordingTask
            LogcatRecorder.recording = false
            Log.w("PushDebugTest", "stop")
            StopRecordingTask(process).invoke()
            assertFalse(process.isAlive)
            assertNull(LogcatRecorder.process)
            assertEquals(0, 0.loadVar("logcatrecording"))
        } finally {
            ShadowLog.stream = previous
        }
    }
}
