package ru.talvomex.mmrs

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.ComponentActivity
import androidx.fragment.app.h_2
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** J14 push, deep links, analytics and instant-app import; J15 logcat recording. */
@RunWith(RobolectricTestRunner::class)
class PushDebugTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> await(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            what()?.let { return it }
            idle()
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    @Test
    fun deepLinkAndSilentPushQueueCompanyQrsOnly() {
        QrActivator.pendingRemoteQRs.clear()
        AppHost.server
        val link = "https://qr.example/?cloud=0&qr=12/album/345_abc"
        val entry = Robolectric.buildActivity(EntryPointActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        AppHost.awaitStarted()
        assertEquals(listOf(link), QrActivator.pendingRemoteQRs)
        // onNewIntent: a silent push carries its QR in the payload extra; company id 0 is dropped
        val pushed = "cloud=0&qr=7/album/9_xyz"
        entry.newIntent(Intent("ru.talvomex.mmrs.action.ymp.SILENT_PUSH_RECEIVE").putExtra(".extra.payload", pushed))
        entry.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://qr.example/?qr=0/album/1_abc")))
        assertEquals(listOf(link, pushed), QrActivator.pendingRemoteQRs)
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

    /** The device's logcat is the stand-in stubs/bin/logcat, streaming what ShadowLog writes to target/logcat.txt. */
    @Test
    fun logcatRecordingResumesAfterRestartWritesTheLogAndStops() {
        val app = RuntimeEnvironment.getApplication() as MyApp
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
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
            // "view log" opens the file through the project's runnable: a share chooser with its URI
            h_2(log, 14, activity).run()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertTrue(shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("app_log.txt"))
        } finally {
            ShadowLog.stream = previous
        }
    }
}
