package ru.talvomex.mmrs

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import app.camera2.MaterialState
import cn.garretix.sdk.IGarreTixController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import app.activation.AppConstants
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import java.time.Duration

/** J4 camera start and J8 camera controls, from the app's start with a stored firstEnter. */
@RunWith(RobolectricTestRunner::class)
class CameraTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private var screen: ActivityController<CameraActivity>? = null

    @Before
    fun storedFirstEnterAndCameraPermission() {
        // Controllers of earlier tests are finalized now, not during this test: finalizing one disposes
        // the engine state that all controllers share (GarreTix44Controller.isInitialized).
        System.gc()
        System.runFinalization()
        // The camera screen's per-frame loops wait for the display clock.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun tearDown() {
        frame()
        screen?.pause()?.stop()?.destroy()
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
        frame()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper through the next frame, whose traversal lets the posted messages through. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** The launcher's activity starts the camera screen, which is then run as the app started it. */
    private fun camera(): CameraActivity {
        AppHost.launch(steps = 1)
        val started = AppHost.started.single()
        assertEquals(CameraActivity::class.java.name, started.component!!.className)
        screen = Robolectric.buildActivity(CameraActivity::class.java, started).setup()
        val activity = screen!!.get()
        // initialize() runs once the locale is ready, which may come from another thread.
        val end = System.currentTimeMillis() + 10_000
        while (activity.controller == null && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        // The window's first traversal, a frame later, attaches the GL view.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return activity
    }

    private fun field(target: Any, name: String): Any? {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }.get(target)
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /** The stand-in camera device the controller opened. */
    private fun device(activity: CameraActivity) = field(activity.controller!!, "camera")!!

    @Test
    fun launchStartsTheControllerAndStopAndResumeRestartIt() {
        val activity = camera()
        val controller = activity.controller!!
        // The activator bound to this activity is the controller's QR delegate.
        assertSame(activity.qrDelegate, controller.qrdelegate)
        assertSame(activity, activity.qrDelegate!!.activity)
        // The camera permission result put the GL view into the layout; its attach started the camera.
        assertSame(activity.findViewById<View>(R.id.containerView), activity.glView!!.parent)
        assertEquals(true, field(device(activity), "started"))

        screen!!.pause().stop()
        assertEquals(false, field(device(activity), "started"))
        screen!!.restart().resume()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertSame(activity.findViewById<View>(R.id.previewFrame), activity.glView!!.parent)
        assertEquals(true, field(device(activity), "started"))
    }

    @Test
    fun cameraPermissionIsAskedAndNotificationsOnlyAfterTheGrant() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        val activity = camera()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        assertNull(activity.glView?.parent)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertSame(activity.findViewById<View>(R.id.containerView), activity.glView!!.parent)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    /** J15: a 5 s hold on the ring around the record button opens the settings panel. */
    @Test
    fun holdOnTheMainActionOpensTheSettingsPanel() {
        val activity = camera()
        val settings = activity.supportFragmentManager.findFragmentById(R.id.settingsFragment)!!.requireView()
        assertEquals(View.GONE, settings.visibility)
        AppHost.hold(activity.findViewById(R.id.main_action))
        assertEquals(View.VISIBLE, settings.visibility)
    }

    @Test
    fun controlsRestartTheCameraToggleTheHintAndShareTheSamples() {
        val activity = camera()
        // Flash: the torch; the camera switch: the front camera (2), both through a restart.
        activity.findViewById<View>(R.id.flashSwitch).performClick()
        frame()
        assertEquals(true, field(device(activity), "torch"))
        assertEquals(1, field(device(activity), "type"))
        activity.findViewById<View>(R.id.removeWatermarkSwitch).performClick()
        frame()
        assertEquals(2, field(device(activity), "type"))
        assertEquals(true, field(device(activity), "torch"))
        assertEquals(true, field(device(activity), "started"))

        // The help button toggles the hint between the default and the send-material state.
        val help = activity.findViewById<View>(R.id.helpButton)
        help.performClick()
        assertEquals(MaterialState.SEND_MATERIAL, activity.materialStateHolder.state)
        help.performClick()
        assertEquals(MaterialState.DEFAULT, activity.materialStateHolder.state)

        // Without orders the promo shows, and shares the samples link through the chooser.
        val promo = activity.findViewById<View>(R.id.emptyPromo)
        assertEquals(View.VISIBLE, promo.visibility)
        promo.performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(getLocalizedString("samples_url"), send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun infoIconReportsTheStagesOfTheLastStreamOnlyWhenAllSixAreStored() {
        val activity = camera()
        // Each stage of a stream arrives as a statistics event and is stored.
        fun stage(id: Int, type: Int, time: Long) =
            AppConstants.STATS_EVENT.setValue(mapOf("idi" to id, "type" to type, "time" to time, "descr" to "stage $type"))
        val info = activity.findViewById<View>(R.id.infoIcon)
        listOf(0L, 1_000L, 3_000L, 4_000L, 6_000L, 10_000L).forEachIndexed { type, time -> stage(101, type, time) }
        info.performClick()
        idle()
        val report = AppHost.texts(ShadowDialog.getLatestDialog().window!!.decorView).joinToString("\n")
        assertTrue(report, report.contains("id: 101"))
        assertTrue(report, report.contains(" 6.0  +2.0 20% stage 4"))
        assertTrue(report, report.contains("10.0  +4.0 40% stage 5"))
        ShadowDialog.getLatestDialog().dismiss()

        // The last stream is still missing a stage: no report.
        (0..4).forEach { stage(102, it, 20_000L + it) }
        info.performClick()
        idle()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }
}
