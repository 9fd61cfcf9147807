package ru.talvomex.mmrs

import activation.ActivationAPIResult
import activation.ActivationAPIUploadBodyData
import activation.ActivationApi
import android.content.Context
import android.net.Uri
import android.os.Looper
import api.model.IndexModel
import app.camera.UploadViewModel
import localserver.UploadRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** J7: recorded clip → preview → save / share / upload, and replacing a marker's video. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        AppHost.server
        QrActivator.activationConfig = null
    }

    /** Activates [id] on the activation server and keeps its reply, as QrActivator does. */
    private fun activate(id: Int) {
        val connection = URL(getLocalizedString("activation_url")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"metaIds":[$id],"deviceId":"recording-test"}""".toByteArray()) }
        val reply = connection.inputStream.reader().readText()
        QrActivator.activationConfig = ActivationApi.json.decodeFromString(ActivationAPIResult.serializer(), reply.decryptAES256()).data
    }

    /** Stores an order's index.json as an activation leaves it and reads it back as the app does. */
    private fun order(id: Int, meta: String = ""): IndexModel {
        val dir = File(app.getIDDirectoryURL(id)).apply { mkdirs() }
        File(dir, "index.json").writeText(
            """{"meta":{"id":"$id","companyId":10$meta},"hash":"h$id","arMap":[{"marker_i":7,"mediaContent":[1]}]}"""
        )
        return app.readAllModelsOnDisc().first { it.meta.id == "$id" }
    }

    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun uploadPostsTheClipWithItsPartsAndTheOrdersToken() {
        activate(101)
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        ActivationAPIUploadBodyData.pushToken = "push-1"
        val state = UploadViewModel("m1").apply {
            model = order(101)
            imageUri = Uri.fromFile(clip)
            pageSize = 90
            compressed = true
        }
        val before = UploadRoute.uploads.size
        state.upload()
        await { state.uploadSucceeded != null }
        assertEquals(true, state.uploadSucceeded)
        val upload = UploadRoute.uploads.drop(before).single()
        assertEquals("token-101", upload.token)
        assertEquals(listOf("10"), upload.fields["metaID"])
        assertEquals(listOf("7"), upload.fields["mediaFiles[0][marker_i]"])
        assertEquals(listOf("false"), upload.fields["mediaFiles[0][autoSize]"])
        assertEquals(listOf("-270", "-270"), upload.fields["mediaFiles[0][rotate]"])
        assertEquals(listOf("android_push_token"), upload.fields["appmetrica_token_type"])
        assertEquals(listOf("push-1"), upload.fields["appmetrica_token_value"])
        assertTrue(upload.fields["lang"]!!.single().isNotEmpty())
        assertEquals("clip.mp4", upload.fileName)
        assertTrue(clip.readBytes().contentEquals(upload.file.readBytes()))

        // An order without an activation has no token: the server refuses and the state says so.
        QrActivator.activationConfig = null
        val refused = UploadViewModel("m2").apply { model = order(105); imageUri = Uri.fromFile(clip) }
        refused.upload()
        await { refused.uploadSucceeded != null }
        assertEquals(false, refused.uploadSucceeded)
        assertTrue(refused.error!!.cause!!.message!!.contains("401"))
        assertEquals(before + 1, UploadRoute.uploads.size)
    }
}
