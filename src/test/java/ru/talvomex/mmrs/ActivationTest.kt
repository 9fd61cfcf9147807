package ru.talvomex.mmrs

import activation.ActivationAPIResult
import activation.ActivationApi
import activation.ActivationContactsData
import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.lifecycle.Observer
import app.activation.AppConstants
import app.activation.ValueHolder
import base.BaseActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

/** J5: QR activation and content download through QrActivator, as the camera calls it. */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    /**
     * The camera's part (CameraActivity is not in the build yet): it holds the QrActivator that the
     * AR engine hands each decoded QR text to, and answers the last scanned QR.
     */
    class Host : BaseActivity(), QrActivator.ActivityHost {
        private var activator: QrActivator? = null
        var lastQr = ""

        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(R.style.Theme_AppCompat_Light_NoActionBar)
            super.onCreate(savedInstanceState)
            activator = QrActivator(WeakReference(this))
            AppConstants.SIGNAL_LAST_QR.observe(this, Observer<Any> { (it as? ValueHolder)?.value = lastQr })
        }

        override fun getActivator() = activator
        override fun isReadyForUi() = true
    }

    private val controllers = mutableListOf<ActivityController<Host>>()

    private fun camera(): Host = Robolectric.buildActivity(Host::class.java).setup().also { controllers += it }.get()

    @Before
    fun fresh() {
        AppHost.server
        QrActivator.activationConfig = null
        DialogManager.shownIds.clear()
    }

    @After
    fun close() = controllers.forEach { it.pause().stop().destroy() }

    /** What the latest dialog shows, once [until] holds (or after 20 s). */
    private fun scan(host: Host, qr: String, until: (List<String>) -> Boolean = { false }): List<String> {
        host.lastQr = qr
        host.getActivator()!!.onResult(qr)
        val end = System.currentTimeMillis() + 20_000
        var shown = emptyList<String>()
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { AppHost.texts(it.window!!.decorView) } ?: emptyList()
            if (until(shown)) break
            Thread.sleep(20)
        }
        return shown
    }

    private fun dismissDialog() {
        ShadowDialog.getLatestDialog()?.let(Dialog::dismiss)
        shadowOf(Looper.getMainLooper()).idle()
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
        val host = camera()
        val qr = "https://photo.example/ar?cloud=0&qr=10/album/101_abc"
        assertTrue(scan(host, qr) { "Photo activated" in it }.contains("Photo activated"))
        val dir = File(host.filesDir, "orders/id0000000101")
        assertEquals(766L, File(dir, "marker.jpg").length())
        assertEquals(48L, File(dir, "video.mp4").length())
        assertTrue(File(dir, "index.json").readText().contains("h101-1"))
        assertEquals(qr, File(dir, "qr.txt").readText())
        assertFalse(File(dir, "data.zip").exists() || File(dir, "__MACOSX").exists())
        assertTrue(File(host.filesDir, "orders/activations.json").readText().contains("\"id\":101"))
        assertTrue(AppHost.server.posted.any { it.first == "activation/activate" && it.second.contains("\"metaIds\":[101]") })
    }

    @Test
    fun secondScanUsesTheCachedOrder() {
        val host = camera()
        val qr = "cloud=1&qr=10/album/101_abc"
        scan(host, qr) { "Photo activated" in it }
        // The user closes the success dialog, which ends the QR's processing.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.alert_restart).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val video = File(host.filesDir, "orders/id0000000101/video.mp4").apply { setLastModified(1_000) }
        val posts = AppHost.server.posted.size
        // The camera clears the activated ids when it comes back, so the same QR is taken again.
        host.getActivator()!!.activatedIds.clear()
        assertTrue(scan(host, qr) { "Photo activated" in it }.contains("Photo activated"))
        assertEquals(posts, AppHost.server.posted.size)
        assertEquals(1_000L, video.lastModified())
    }

    @Test
    fun refusalsShowTheirMessages() {
        val host = camera()
        // A QR without an order id is refused without a dialog, so the scanner goes on.
        ShadowLog.clear()
        scan(host, "cloud=0&qr=10/album/abc") { ShadowLog.getLogsForTag(QrActivator.TAG).any { "Wrong QR code" in it.msg } }
        assertTrue(ShadowLog.getLogsForTag(QrActivator.TAG).any { "completeWithError" in it.msg && "Wrong QR code" in it.msg })

        assertTrue(scan(host, "cloud=0&qr=10/album/102_nb") { "This photo has not been purchased" in it }
            .contains("This photo has not been purchased"))
        dismissDialog()

        // Order 103 allows one device, and another phone has taken it.
        post("""{"metaIds":[103],"deviceId":"another-phone"}""")
        assertTrue(scan(host, "cloud=0&qr=10/album/103_lim") { "The activation limit is reached" in it }
            .contains("The activation limit is reached"))
        dismissDialog()

        val connectivity = host.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertTrue(scan(host, "cloud=0&qr=10/album/104_demo") { "No connection" in it }.contains("No connection"))
        assertFalse(File(host.filesDir, "orders/id0000000102/marker.jpg").exists())
    }

    @Test
    fun decryptsTheActivationServersReply() {
        val reply = post("""{"metaIds":[101,999],"deviceId":"decrypt-test"}""")
        val result = ActivationApi.json.decodeFromString(ActivationAPIResult.serializer(), reply.decryptAES256())
        val (found, missing) = result.data!!.items!!
        assertEquals("h101-1", found.hash)
        assertTrue(found.answer.success)
        assertEquals(404, missing.answer.messId)
        val contacts = ActivationApi.json.decodeFromString(ActivationContactsData.serializer(), found.answer.contacts!!.decryptAES256())
        assertEquals("token-101", contacts.token)
    }
}
