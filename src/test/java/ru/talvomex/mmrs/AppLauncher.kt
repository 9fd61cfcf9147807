package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import localserver.LocalServer
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start command. Does Android's part under Robolectric (the host): the runner creates
 * MyApp from the manifest; [AppHost.launch] starts the manifest's LAUNCHER activity, runs the main
 * looper, follows the activities that the app starts, and prints each screen (activity class and
 * visible texts).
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
    val server: LocalServer by lazy { LocalServer(File("stubs/localserver/data")).start() }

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
            if (print) printScreen(activity, screens.size)
        }
        return screens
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
}
