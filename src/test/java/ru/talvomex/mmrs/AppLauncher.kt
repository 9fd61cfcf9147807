package ru.talvomex.mmrs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.FileProvider
import localserver.LocalServer
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlin.system.exitProcess

/**
 * The README's start command. Does Android's part under Robolectric (the host): the runner creates
 * MyApp from the manifest; [AppHost.launch] starts the manifest's LAUNCHER activity, runs the main
 * looper, follows the activities that the app starts, prints each screen (activity class and
 * visible texts) and writes a PNG of its window under target/screens.
 */
object AppLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore().run(LaunchRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class LaunchRun {
    @Test
    fun run() {
        AppHost.launch(print = true)
    }
}

object AppHost {
    /** The local stand-in for the app's servers, started once per JVM. */
    val server: LocalServer by lazy {
        // Waits while another run on this machine holds the port.
        generateSequence(1) { it + 1 }.firstNotNullOf { attempt ->
            runCatching { LocalServer(File("stubs/localserver/data")).start() }
                .onFailure { if (it !is java.net.BindException || attempt > 300) throw it; Thread.sleep(1000) }.getOrNull()
        }
    }

    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
        return intent.setClassName(app, info.name)
    }

    /** Runs the main looper until the app starts another activity, for at most [millis]. */
    fun awaitStarted(millis: Long = 10_000): Intent? {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            app.nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    /**
     * Runs [render] on a thread of its own, as GLView's GL thread does, the main looper running
     * meanwhile; then the clock moves on by a frame, so what the GL thread posted runs.
     */
    fun glFrame(render: () -> Unit) {
        var failure: Throwable? = null
        val gl = thread { try { render() } catch (t: Throwable) { failure = t } }
        while (gl.isAlive) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        failure?.let { throw it }
    }

    /** A 5 s touch on [view] through its window, as a finger holds it near its visible top left corner. */
    fun hold(view: View) {
        val at = Rect().also { view.getGlobalVisibleRect(it) }
        val down = SystemClock.uptimeMillis()
        fun touch(action: Int) = view.rootView.dispatchTouchEvent(
            MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.left + 2f, at.top + 2f, 0))
        touch(MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_100))
        touch(MotionEvent.ACTION_UP)
    }

    /** The intents of the activities that the app started during the last [launch]. */
    val started = mutableListOf<Intent>()

    /** Starts [intent]'s activity and the ones it leads to, up to [steps] screens. */
    fun launch(intent: Intent? = launcherIntent(), steps: Int = 3, print: Boolean = false): List<Activity> {
        server
        started.clear()
        val screens = mutableListOf<Activity>()
        var next = intent
        while (next != null && screens.size < steps) {
            val name = next.component?.className
            val type = try {
                Class.forName(name ?: "")
            } catch (e: ClassNotFoundException) {
                println("Started ${name ?: next}: its class is not built yet")
                break
            }
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(type as Class<Activity>, next).setup().get()
            screens += activity
            next = awaitStarted()?.also { started += it }
            if (print) printScreen(activity, screens.size).also { savePng(activity, screens.size) }
        }
        return screens
    }

    /**
     * The launcher's way to the camera, onboarding done and the camera permission granted; the
     * camera's per-frame loop reposts itself, so frames come at a display's pace, with the clock.
     * Returns once the camera's controller is up (at most 10 s).
     */
    fun launchCamera(): ActivityController<CameraActivity> {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launch(steps = 1)
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started.single()).setup()
        val end = System.currentTimeMillis() + 10_000
        while (camera.get().controller == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertNotNull(camera.get().controller)
        return camera
    }

    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun printScreen(activity: Activity, index: Int) {
        val decor = activity.window.decorView
        println("== Screen $index: ${activity.javaClass.name}")
        texts(decor).forEach { println("   $it") }
    }

    /**
     * Writes a PNG of the window under target/screens: Robolectric's legacy graphics draw no pixels,
     * so each visible view is painted at its laid-out place (background colour, image area, text).
     */
    fun savePng(activity: Activity, index: Int) {
        val root = activity.window.decorView
        val image = BufferedImage(maxOf(root.width, 1), maxOf(root.height, 1), BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, image.width, image.height)
        fun draw(view: View) {
            if (view.visibility != View.VISIBLE || view.width == 0 || view.height == 0) return
            val at = IntArray(2).also { view.getLocationInWindow(it) }
            val fill = colorOf(view.background) ?: if (view is ImageView && view.drawable != null) colorOf(view.drawable) ?: 0xFFCCCCCC.toInt() else null
            fill?.let {
                g.color = Color(it, true)
                g.fillRect(at[0], at[1], view.width, view.height)
            }
            if (view is android.widget.TextView && view.text.isNotBlank()) {
                g.color = Color(view.currentTextColor, true)
                g.font = Font(Font.SANS_SERIF, Font.PLAIN, view.textSize.toInt())
                g.drawString(view.text.toString(), at[0] + view.totalPaddingLeft + (view.layout?.getLineLeft(0)?.toInt() ?: 0), at[1] + maxOf(view.baseline, view.textSize.toInt()))
            }
            if (view is ViewGroup) (0 until view.childCount).forEach { draw(view.getChildAt(it)) }
        }
        draw(root)
        val file = File("target/screens/screen-$index-${activity.javaClass.simpleName}.png")
        file.parentFile.mkdirs()
        ImageIO.write(image, "png", file)
        println("   (window written to $file)")
    }

    private fun colorOf(drawable: Drawable?): Int? = when (drawable) {
        is ColorDrawable -> drawable.color
        is GradientDrawable -> drawable.color?.defaultColor
        else -> null
    }
}

/**
 * Host part: Robolectric drops the main looper's queue between tests, where a device's looper
 * never loses a message; a signal whose delivery was queued then would wait for it forever.
 */
fun hostStateFresh() {
    // FileProvider keeps the roots it read in a static cache; each test has a data folder of its own.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    signalsNotWaiting()
}

fun signalsNotWaiting() {
    val type = Class.forName("ru.talvomex.mmrs.signal.LiveSignal")
    val instances = type.getDeclaredField("instances").apply { isAccessible = true }.get(null) as Map<*, *>
    val fields = listOf("ready", "active").map { type.getDeclaredField(it).apply { isAccessible = true } }
    val pending = type.getDeclaredField("pendingEvents").apply { isAccessible = true }
    synchronized(instances) {
        instances.values.forEach { signal ->
            fields.forEach { it.setBoolean(signal, true) }
            (pending.get(signal) as MutableList<*>).clear()
        }
    }
}
