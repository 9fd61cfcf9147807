/*
 * Robolectric tests follow a clip from the camera's main button to the preview screen, and from
 * there to saving, sharing and uploading; they also cover replacing a marker's video. activate()
 * posts to the local activation server and keeps the decrypted reply in
 * QrActivator.activationConfig. order() writes an index.json and reads it back as an IndexModel,
 * and clip() puts bytes where the recorder writes. Uploads are checked through
 * UploadRoute.uploads, counted before and after each upload, and the token they carry comes from
 * the activation. For that reason activate() must run before an upload, and fresh() clears the
 * activation so that no test inherits one.
 */
package ru.talvomex.mmrs

import activation.ActivationAPIResult
import activation.ActivationAPIUploadBodyData
import activation.ActivationApi
import android.Manifest.permission
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import androidx.lifecycle.Observer
import api.model.IndexModel
import app.camera.OjivaykaFragment
import app.camera.UploadViewModel
import app.camera.UploadVideoViewState
import app.activation.AppConstants
import localserver.UploadRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoActivity
import ru.talvomex.mmrs.cameraeasyar2.PreviewVideoCaptureFragment
import ru.talvomex.mmrs.view.ButtonWithBottomLabel
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** J7: recorded clip → preview → save / share / upload, and replacing a marker's video. */
@RunWith(RobolectricTestRunner::class)
class RecordingTest {

    private val app: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        hostStateFresh()
        // Reading AppHost.server before any test sets up whatever it creates on first access, so
        // activate() and the uploads have a server to reach.
        AppHost.server
        // A null config means an order has no token; the refused upload in the last test depends
        // on this.
        QrActivator.activationConfig = null
    }

    /**
     * Every controller that camera() or preview() builds goes here, so close() can tear down each
     * screen a test opened.
     */
    private val screens = mutableListOf<ActivityController<*>>()

    @After
    fun close() {
        // What the screens posted (signals, a pending redraw) runs before they go, and their
        // windows are gone before the next test.
        idle(50)
        // Reversed, so the newest screen is destroyed before the screens built earlier.
        screens.reversed().forEach { it.pause().stop().destroy() }
        idle(50)
        // The shared controller is disposed and cleared, so the next test's camera builds a new
        // one.
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
        // Cleared because it would otherwise point at an activity that close() just destroyed.
        MyApp.currentActivity = null
    }

    /**
     * With 0 this runs only tasks that are already due. A larger value moves the clock forward, so
     * idle(500) also runs anything posted up to 500 ms ahead.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** The camera as the app starts it with a stored firstEnter and the camera permission. */
    private fun camera(): CameraActivity {
        // The camera re-posts a frame callback every frame: frames advance with the clock.
        ShadowChoreographer.setPaused(true)
        // At 16 ms a frame, one idle(50) lets about three frame callbacks run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The stored firstEnter and the camera permission are what AppHost.launch(steps = 1) finds
        // before the camera intent it starts is read.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("firstEnter", "complete").commit()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.CAMERA)
        AppHost.launch(steps = 1)
        // single() fails unless the launch started exactly one activity.
        val screen = Robolectric.buildActivity(CameraActivity::class.java, AppHost.started.single()).setup()
        screens += screen
        val activity = screen.get()
        // await gives up after 20 s without failing, so a camera whose controller never appears
        // shows up later as a null dereference.
        await { activity.controller != null }
        // The window's first traversal, a frame later, attaches the GL view.
        idle(50)
        return activity
    }

    /** Activates [id] on the activation server and keeps its reply, as QrActivator does. */
    private fun activate(id: Int) {
        // The endpoint is read from the localized string resources, the same source the app reads
        // it from.
        val connection = URL(getLocalizedString("activation_url")).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write("""{"metaIds":[$id],"deviceId":"recording-test"}""".toByteArray()) }
        val reply = connection.inputStream.reader().readText()
        // The reply is decrypted with decryptAES256 before it is decoded, and only its data part
        // is kept. The uploads later expect "token-101" from it.
        QrActivator.activationConfig = ActivationApi.json.decodeFromString(ActivationAPIResult.serializer(), reply.decryptAES256()).data
    }

    /** Stores an order's index.json as an activation leaves it and reads it back as the app does. */
    private fun order(id: Int, meta: String = ""): IndexModel {
        val dir = File(app.getIDDirectoryURL(id)).apply { mkdirs() }
        // companyId 10 and marker_i 7 come back in the uploads as metaID "10" and
        // mediaFiles[0][marker_i] "7". [meta] is spliced into the meta object, so it must begin
        // with a comma.
        File(dir, "index.json").writeText(
            """{"meta":{"id":"$id","companyId":10$meta},"hash":"h$id","arMap":[{"marker_i":7,"mediaContent":[1]}]}"""
        )
        // first throws if the read-back has no model with this id, which means the file written
        // above was not parsed.
        return app.readAllModelsOnDisc().first { it.meta.id == "$id" }
    }

    /** A small clip where the recorder writes its files. */
    private fun clip(name: String) = File("".getVideoFilesDirectory(), name).apply {
        parentFile?.mkdirs()
        // 2048 bytes, each being its index truncated to a byte, give content that an upload can be
        // compared with byte for byte.
        writeBytes(ByteArray(2048) { it.toByte() })
    }

    /**
     * Polls for up to 20 s and does not throw on timeout, so the assertion that follows reports
     * any failure. Each pass runs the due main-looper tasks and then sleeps 20 ms, which gives
     * background threads time to work.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        // A final idle runs whatever the condition's change posted.
        idle()
    }

    /** The preview as the recorder's finish starts it (ViewHideAndPreviewTask). */
    private fun preview(file: File) = Robolectric.buildActivity(
        PreviewVideoActivity::class.java,
        Intent(app, PreviewVideoActivity::class.java).putExtra("file", file.canonicalPath)
    ).also { screens += it }.setup().get()

    @Test
    fun mainButtonRecordsAndTheFinishedFileOpensThePreview() {
        val camera = camera()
        val button = camera.findViewById<View>(R.id.mainButton)
        // RECORD_AUDIO is not granted yet, so this tap leads to a permission request instead of a
        // recording.
        button.performClick()
        // Not granted yet: both permissions are asked with the code onRequestPermissionsResult checks.
        val request = shadowOf(camera).lastRequestedPermission
        assertEquals(5, request.requestCode)
        assertEquals(listOf(permission.WRITE_EXTERNAL_STORAGE, permission.RECORD_AUDIO), request.requestedPermissions.toList())
        // The system grants audio; storage, not grantable above API 32, counts as granted there.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission.RECORD_AUDIO)
        // The results follow the order of the requested permissions: storage denied, audio
        // granted.
        val answer = intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
        camera.onRequestPermissionsResult(5, request.requestedPermissions, answer)
        val recorder = camera.glView!!
        assertTrue(recorder.recording && recorder.needPreparing)
        val file = recorder.predefinedOutputFile!!
        // predefinedOutputFile is a path string here, so this checks its suffix.
        assertTrue(file.endsWith(".mp4"))

        val finished = mutableListOf<Any>()
        "VIDEO_RECORDER_FINISHED".weakObserve(camera, Observer { finished += it })
        button.performClick()
        // The stopping tap also ends in a permission request, answered here in the same way as the
        // first.
        camera.onRequestPermissionsResult(5, shadowOf(camera).lastRequestedPermission.requestedPermissions, answer)
        assertFalse(recorder.recording)
        assertTrue(recorder.justFinished)
        // The GL thread's next frame closes the file and reports it on the main thread.
        recorder.onPostRender()
        idle(500)
        assertEquals(file, finished.last())
        assertFalse(recorder.justFinished)
        // The stop popup fades out, hides and opens the preview with the file's path.
        val popup = camera.findViewById<View>(R.id.stopRecordPopup)
        // Waits up to 30 × 100 ms = 3 s for the fade, and idles only while the popup is still
        // showing.
        repeat(30) { if (popup.visibility != View.GONE) idle(100) }
        assertEquals(View.GONE, popup.visibility)
        val preview = shadowOf(camera).nextStartedActivity
        assertEquals(PreviewVideoActivity::class.java.name, preview.component!!.className)
        assertEquals(File(file).canonicalPath, preview.getStringExtra("file"))
    }

    @Test
    fun previewSavesOnceSharesThroughTheProviderAndWarnsBeforeLeavingUnsaved() {
        val resolver = shadowOf(app.contentResolver)
        // Each clip() call rewrites the same file, so the second clip("video_1.mp4") only gives
        // back its path.
        val first = preview(clip("video_1.mp4"))
        val fragment = first.supportFragmentManager.findFragmentById(R.id.previewVideoFragment) as PreviewVideoCaptureFragment
        assertEquals(clip("video_1.mp4").canonicalPath, fragment.videoPath)
        // A tap on the clip takes it fullscreen; a second tap within half a second is ignored, a later one comes back.
        val clipView = first.findViewById<View>(R.id.previewContainer)
        val player = first.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoPlayerView)
        // The clock moves 600 ms before the first tap and again before the third. Both gaps are
        // longer than the half second that the ignored second tap falls within.
        idle(600)
        clipView.performClick()
        clipView.performClick()
        assertTrue(player.inFullscreen)
        idle(600)
        clipView.performClick()
        assertFalse(player.inFullscreen)
        val save = first.findViewById<ButtonWithBottomLabel>(R.id.saveToGalleryButton)
        save.performClick()
        // The second tap on save adds no insert; the single statement and the disabled button show
        // that one save is the limit.
        save.performClick()
        idle()
        assertEquals(1, resolver.insertStatements.size)
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolver.insertStatements.single().uri)
        assertTrue(save.disabled)

        first.findViewById<View>(R.id.shareWhatsUpButton).performClick()
        val chooser = shadowOf(first).nextStartedActivityForResult
        // The share goes out as a chooser started for a result with request code 25. The clip
        // travels as a URI from the provider, not as a raw path.
        assertEquals(25, chooser.requestCode)
        val send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("video/mp4", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ru.talvomex.mmrs.provider", stream.authority)
        assertEquals("video_1.mp4", stream.lastPathSegment)

        // Saved: back leaves at once.
        first.onBackPressedDispatcher.onBackPressed()
        // After a save, back finishes the activity with no dialog.
        assertTrue(first.isFinishing)

        // Unsaved: back asks first; "save" saves and leaves.
        val second = preview(clip("video_2.mp4"))
        second.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(second.isFinishing)
        val warning = second.supportFragmentManager.findFragmentByTag("save warning")!!
        // The positive button saves and leaves. The resolver is shared, so its count goes from 1
        // to 2 across both previews.
        warning.requireView().findViewById<View>(R.id.button_positive).performClick()
        idle()
        assertEquals(2, resolver.insertStatements.size)
        assertTrue(second.isFinishing)
    }

    @Test
    fun reviewUploadFromThePreviewPostsTheClipWithTheOrdersToken() {
        activate(101)
        order(101)
        // The static push token set here comes back in the upload's appmetrica_token_value field.
        ActivationAPIUploadBodyData.pushToken = "push-1"
        val file = clip("video_3.mp4")
        val activity = preview(file)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.previewVideoFragment) as PreviewVideoCaptureFragment
        val holder = fragment.mediaHelper!!
        val upload = activity.findViewById<View>(R.id.upload_btn)
        // Upload stays disabled until the rating receives a touch.
        assertFalse(upload.isEnabled)
        val stars = activity.findViewById<View>(R.id.rating)
        val time = SystemClock.uptimeMillis()
        // A lone ACTION_UP at an x one pixel past the view's width; the test only checks that it
        // enables upload.
        stars.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, stars.width + 1f, 5f, 0))
        assertTrue(upload.isEnabled)

        // drop(before).single() requires exactly one new upload, whatever earlier tests left on
        // the route.
        val before = UploadRoute.uploads.size
        upload.performClick()
        await { holder.viewData?.state == UploadVideoViewState.SUCCESS }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.success_frame).visibility)
        val sent = UploadRoute.uploads.drop(before).single()
        assertEquals("token-101", sent.token)
        // "10" is the companyId that order() wrote, not the order id 101.
        assertEquals(listOf("10"), sent.fields["metaID"])
        assertEquals(listOf("7"), sent.fields["mediaFiles[0][marker_i]"])
        assertEquals(listOf("push-1"), sent.fields["appmetrica_token_value"])
        assertEquals("video_3.mp4", sent.fileName)
        assertTrue(file.readBytes().contentEquals(sent.file.readBytes()))
    }

    @Test
    fun triggerShowsTheReplaceVideoScreenOnlyWhenTheOrdersActivationAllowsIt() {
        // The camera is built first, so the trigger acts on a running camera screen.
        val camera = camera()
        activate(101)
        // The extra meta adds category 11, an expiry far in the future and remaining 2.
        val model = order(101, ""","category":11,"expiresAt":"2099-01-01 00:00:00","remaining":2""")
        // The counter must equal the order's limit of clip changes.
        (AppConstants.PREF_COUNTER_PREFIX + 101).saveIntVar(2)
        // The tag passed to trigger becomes the fragment's tag, which the next line looks up.
        camera.triggerController.trigger(model, "m101")
        idle(300)
        assertTrue(camera.supportFragmentManager.findFragmentByTag("m101") is OjivaykaFragment)
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.intro).visibility)

        // Another counter: the order no longer allows it, and the shown screen is removed.
        (AppConstants.PREF_COUNTER_PREFIX + 101).saveIntVar(1)
        // With the counter at 1 instead of the 2 that matches remaining, this trigger removes the
        // "m101" screen and adds no "m102".
        camera.triggerController.trigger(model, "m102")
        idle(300)
        assertNull(camera.supportFragmentManager.findFragmentByTag("m101"))
        assertNull(camera.supportFragmentManager.findFragmentByTag("m102"))
    }

    @Test
    fun replacementClipUploadPostsItsPartsAndTheOrdersToken() {
        activate(101)
        // A 4096-byte clip in the cache directory, away from the recorder's video directory.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        ActivationAPIUploadBodyData.pushToken = "push-1"
        val state = UploadViewModel("m1").apply {
            model = order(101)
            imageUri = Uri.fromFile(clip)
            pageSize = 90
            // The autoSize "false" and rotate "-270" checked below are what the upload sends for
            // this state.
            compressed = true
        }
        val before = UploadRoute.uploads.size
        state.upload()
        // uploadSucceeded stays null until the upload ends either way.
        await { state.uploadSucceeded != null }
        assertEquals(true, state.uploadSucceeded)
        val upload = UploadRoute.uploads.drop(before).single()
        assertEquals("token-101", upload.token)
        assertEquals(listOf("10"), upload.fields["metaID"])
        assertEquals(listOf("7"), upload.fields["mediaFiles[0][marker_i]"])
        assertEquals(listOf("false"), upload.fields["mediaFiles[0][autoSize]"])
        assertEquals(listOf("-270"), upload.fields["mediaFiles[0][rotate]"])
        assertEquals(listOf("android_push_token"), upload.fields["appmetrica_token_type"])
        assertEquals(listOf("push-1"), upload.fields["appmetrica_token_value"])
        // Any non-empty lang is accepted, so the test does not depend on the locale.
        assertTrue(upload.fields["lang"]!!.single().isNotEmpty())
        assertEquals("clip.mp4", upload.fileName)
        assertTrue(clip.readBytes().contentEquals(upload.file.readBytes()))

        // An order without an activation has no token: the server refuses and the state says so.
        QrActivator.activationConfig = null
        // Order 105 was never activated, and the config is now null, so the request carries no
        // token.
        val refused = UploadViewModel("m2").apply { model = order(105); imageUri = Uri.fromFile(clip) }
        refused.upload()
        await { refused.uploadSucceeded != null }
        assertEquals(false, refused.uploadSucceeded)
        assertTrue(refused.error!!.cause!!.message!!.contains("401"))
        // The refused request adds nothing to UploadRoute.uploads; only the accepted upload above
        // was recorded.
        assertEquals(before + 1, UploadRoute.uploads.size)
    }
}
