/*
 * Exercises the catalog screens under Robolectric against AppHost's local server. It covers the
 * companies list and its paging, a profile's product and review tabs, the review preview, the
 * camera's review hint, a YouTube item, and an order posted to the server that opens the response
 * screen. Most steps start work the looper must run, so waitFor idles the main looper in 100 ms
 * steps until a condition holds or 10 s of wall-clock time pass. Every built screen goes into
 * screens, and closeScreens destroys them newest first, then the camera and the shared controller
 * instance.
 */
package ru.talvomex.mmrs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.Lifecycle
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import android.text.InputType
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import androidx.recyclerview.widget.RecyclerView
import app.profile.ui.ProfilesAdapter
import cn.garretix.sdk.IGarreTixController
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import ru.talvomex.mmrs.cameraeasyar2.CameraActivity
import ru.talvomex.mmrs.cameraeasyar2.DisplaySettings
import ru.talvomex.mmrs.gallery.GalleryActivity
import ru.talvomex.mmrs.profiles.OrderActivity
import ru.talvomex.mmrs.profiles.OrderResponseActivity
import ru.talvomex.mmrs.profiles.ProductActivity
import androidx.viewpager2.widget.ViewPager2
import ru.talvomex.mmrs.profiles.ProfileActivity
import ru.talvomex.mmrs.profiles.ProfileAdapter
import ru.talvomex.mmrs.profiles.ProfilesActivity
import ru.talvomex.mmrs.profiles.VideoPreviewActivity
import ru.talvomex.mmrs.view.StarsView
import ru.talvomex.mmrs.view.VideoPlayerControllerViewPlusMediaPLayer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.URL
import java.time.Duration

/** J13: companies list, profile with products/reviews tabs and its YouTube item, order → order response. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {
    /** Idles the main looper (advancing its clock) until [done] or 10 s have passed. */
    private fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // Each pass advances looper time 100 ms and checks, then sleeps 20 ms of real time so
            // that work on other threads can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return true
            Thread.sleep(20)
        }
        // Returns false on timeout; callers wrap it in assertTrue so the test fails there.
        return false
    }

    /**
     * Set by the tests that launch or build a camera; null otherwise.
     */
    private var camera: ActivityController<CameraActivity>? = null
    /**
     * Holds any screen type, hence ActivityController<out Activity>.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()

    @Before
    fun signalsOfEarlierTestsDelivered() = signalsNotWaiting()

    @After
    fun closeScreens() {
        // Reversed so screens opened later, such as the order response, are torn down before those
        // opened under them.
        screens.reversed().forEach { it.pause().stop().destroy() }
        // The camera may already be paused and stopped, so pause and stop run only while it is at
        // least STARTED; destroy runs either way.
        camera?.apply { if (get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) pause().stop() }?.destroy()
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
    }

    @Test
    fun cameraProfilesTapShowsTheFirstPageAndScrollLoadsTheNext() {
        val app = RuntimeEnvironment.getApplication()
        camera = AppHost.launchCamera()
        // The camera's profiles tap: its settings panel fetches the companies.
        val settings = camera!!.get().supportFragmentManager.findFragmentById(R.id.settingsFragment) as DisplaySettings
        // The button sits in the DisplaySettings fragment's view, so it is reached through the
        // fragment manager.
        settings.requireView().findViewById<View>(R.id.button_backup_settings).performClick()
        var intent: Intent? = null
        // Started intents are drained one per pass until one is for ProfilesActivity, which is
        // kept in intent.
        assertTrue(waitFor { shadowOf(app).nextStartedActivity?.also { intent = it }?.component?.className == ProfilesActivity::class.java.name })
        camera!!.pause().stop()
        val activity = Robolectric.buildActivity(ProfilesActivity::class.java, intent).also { screens += it }.setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.list)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The first page holds five companies.
        assertEquals(5, list.adapter!!.itemCount)
        assertTrue(AppHost.texts(list).contains("Studio 1"))
        // Studio 2's media holds a video link without a video id; its row shows all the same.
        assertTrue(AppHost.texts(list).contains("Studio 2"))
        // Scrolling to the last of the five rows makes the list request the next page.
        list.smoothScrollToPosition(4)
        // The second page adds two: 5 + 2 = 7, the last being Studio 7.
        assertTrue(waitFor { list.adapter!!.itemCount == 7 })
        // posted pairs a request path with a second value, here page=1 for the companies path.
        assertTrue(AppHost.server.posted.contains("web/api/v2/catalog/companies" to "page=1"))
        assertEquals("Studio 7", (list.adapter as ProfilesAdapter).items.last().name)

        // A tap on a row opens that company's profile, once the list has laid out the new page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The first laid-out child, whatever position it holds after the scroll; its adapter
        // position gives the name to expect.
        val shown = list.getChildAt(0)
        val name = (list.adapter as ProfilesAdapter).items[list.getChildAdapterPosition(shown)].name!!
        shown.performClick()
        var opened: Intent? = null
        assertTrue(waitFor { shadowOf(activity).nextStartedActivity?.also { opened = it } != null })
        assertEquals(ProfileActivity::class.java.name, opened!!.component!!.className)
        // The profile intent carries the company as a string extra that contains its name.
        assertTrue(opened!!.getStringExtra("profileItem")!!.contains(name))
    }

    /** The types of the rows the profile's list holds now. */
    private fun rows(profile: ProfileActivity): List<Int> {
        // The load-more row at the end requests the next products or reviews page when it shows.
        val list = profile.findViewById<RecyclerView>(R.id.rv_profile)
        // Before the adapter is set this returns an empty list, so callers polling with waitFor
        // see no rows yet.
        val adapter = list.adapter as? ProfileAdapter ?: return emptyList()
        // Scrolling to the last row brings the load-more row into view, so each call may set off
        // the next page's request.
        list.scrollToPosition(adapter.itemCount - 1)
        return adapter.items.map { it.type }
    }

    /** Company 1's profile as a push opens it, by company id: the profile, then its products, come from the server. */
    private fun companyProfile(): ProfileActivity {
        // The value is unused; the line only evaluates AppHost.server before the profile is built.
        AppHost.server
        // Only companyId 1 is passed; the profile and its products are fetched from the server.
        val intent = Intent(RuntimeEnvironment.getApplication(), ProfileActivity::class.java).putExtra("companyId", 1)
        return Robolectric.buildActivity(ProfileActivity::class.java, intent).also { screens += it }.setup().get()
    }

    /** Waits for the profile's two products. */
    private fun productsShown(profile: ProfileActivity) =
        assertTrue("${rows(profile)} ${AppHost.server.posted.map { it.first }}", waitFor { rows(profile).count { it == 106 } == 2 })

    /**
     * Selects the tab at index 1; after the switch, product rows (type 106) are gone.
     */
    private fun showReviews(profile: ProfileActivity) =
        profile.findViewById<View>(R.id.profile_mode_selector).findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()

    /** Taps the profile's first row of [type]; the screen it starts. */
    private fun tapRow(profile: ProfileActivity, type: Int): Intent {
        val list = profile.findViewById<RecyclerView>(R.id.rv_profile)
        // indexOf gives -1 when no row has the type, so callers wait for that type first.
        val row = rows(profile).indexOf(type)
        list.scrollToPosition(row)
        // Scrolls and idles so a view holder is bound; findViewHolderForAdapterPosition returns
        // null for an unbound position.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        var started: Intent? = null
        assertTrue(waitFor { shadowOf(profile).nextStartedActivity?.also { started = it } != null })
        return started!!
    }

    @Test
    fun profileShowsItsProductsAndSwitchesToReviews() {
        val activity = companyProfile()
        productsShown(activity)
        // Once the two products show, row types 100, 101, 105, 102 and 103 are also present.
        assertTrue(rows(activity).containsAll(listOf(100, 101, 105, 102, 103)))
        val list = activity.findViewById<RecyclerView>(R.id.rv_profile)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppHost.texts(list).contains("Wedding shoot"))
        // Opening the profile posts a profile-viewed request.
        assertTrue(AppHost.server.posted.any { it.first == "web/api/v2/catalog/profile-viewed" })

        showReviews(activity)
        // After the switch two reviews of type 108 appear, along with the add-review tile of type
        // 1085, and no product rows remain.
        assertTrue(waitFor { rows(activity).count { it == 108 } == 2 })
        assertTrue(rows(activity).contains(1085))
        assertFalse(rows(activity).contains(106))

        // A review tile plays that review's video in the preview screen.
        val preview = tapRow(activity, 108)
        assertEquals(VideoPreviewActivity::class.java.name, preview.component!!.className)
        // The preview gets the review as a string extra naming its clip.
        assertTrue(preview.getStringExtra("feedbackData")!!.contains("review.mp4"))
        val player = Robolectric.buildActivity(VideoPreviewActivity::class.java, preview).also { screens += it }.setup().get()
        // The review's rating of 5 shows on the stars view.
        assertEquals(5f, player.findViewById<StarsView>(R.id.feedbackStars).value)
        // The player gets the review's link, which the server answers with the clip.
        val link = player.findViewById<VideoPlayerControllerViewPlusMediaPLayer>(R.id.videoProduct).videoUrl.toString()
        // Fetching the player's link returns the same bytes as the stub clip file on disk.
        assertArrayEquals(File("stubs/localserver/data/catalog-api/images/review.mp4").readBytes(), URL(link).readBytes())
    }

    @Test
    fun profileFooterOpensTheGalleryAndTheCamera() {
        val profile = companyProfile()
        // Each footer button is clicked in turn and the next started activity is checked: first
        // the gallery, then the camera.
        for ((button, screen) in listOf(R.id.gallery_bt to GalleryActivity::class.java, R.id.snapshot_bt to CameraActivity::class.java)) {
            profile.findViewById<View>(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(screen.name, shadowOf(profile).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun addReviewTileOpensTheCameraWhichShowsItsHintOnce() {
        val activity = companyProfile()
        productsShown(activity)
        showReviews(activity)
        // The add-review tile appears once the reviews load.
        assertTrue(waitFor { 1085 in rows(activity) })
        val opened = tapRow(activity, 1085)
        assertEquals(CameraActivity::class.java.name, opened.component!!.className)
        // The camera intent carries feedbackData naming company 1.
        assertTrue(opened.getStringExtra("feedbackData")!!.contains("\"company_id\":1"))

        // The camera shows the review hint a second after it resumes, once; a tap hides it.
        ShadowChoreographer.setPaused(true)
        // With the choreographer paused and a 16 ms frame delay, frames come only as the looper's
        // clock moves, which waitFor does 100 ms at a time.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The camera permission is granted before setup so the camera screen can resume.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        camera = Robolectric.buildActivity(CameraActivity::class.java, opened).setup()
        val hint = camera!!.get().findViewById<View>(R.id.feedbackHint)
        // The hint counts as shown only when it is both VISIBLE and fully opaque.
        assertTrue(waitFor { hint.visibility == View.VISIBLE && hint.alpha == 1f })
        hint.performClick()
        // A tap fades it to alpha 0.
        assertTrue(waitFor { hint.alpha == 0f })
        // The need_feedback_help flag is stored as false afterwards.
        assertFalse("need_feedback_help".loadBoolVar(false))
    }

    /** [view] and the views below it. */
    private fun below(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { below(view.getChildAt(it)) } else emptyList()

    @Test
    fun youtubeItemPlaysInThePlayerOverItsPicture() {
        val activity = companyProfile()
        // The profile's photos show a play button on their YouTube item.
        var button: View? = null
        // Each pass calls rows() to scroll the list to its end, then searches the whole window for
        // a shown videoButton.
        assertTrue(waitFor {
            rows(activity)
            button = below(activity.window.decorView).firstOrNull { it.id == R.id.videoButton && it.isShown }
            button != null
        })
        button!!.performClick()
        // The player is found under the button's parent.
        val player = (button!!.parent as View).findViewById<YouTubePlayerView>(R.id.youtubePlayer)
        // The player loads its page once the device reports a network.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // Every registered network callback is told that the active network is available.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, player.visibility)
        // The page reports ready: the item's video is cued; paused, the player fades away.
        val web = below(player).filterIsInstance<WebView>().single()
        // The bridge is the JavaScript interface the page calls, so calling its methods plays the
        // page's side.
        val bridge = shadowOf(web).getJavascriptInterface("YouTubePlayerBridge") as YouTubePlayerBridge
        bridge.sendYouTubeIFrameAPIReady()
        bridge.sendReady()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Once ready, the player loads a cueVideo call with the item's video id and a start of
        // 0.0.
        assertEquals("javascript:cueVideo('dQw4w9WgXcQ',0.0)", shadowOf(web).lastLoadedUrl)
        bridge.sendStateChange("PAUSED")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        // PAUSED hides the player within 400 ms of looper time.
        assertEquals(View.GONE, player.visibility)
    }

    @Test
    fun productScreensButtonOpensTheOrderFormWhoseOrderReachesTheServer() {
        // A product card's photo opens the product screen; its button (no marketplace) the order form.
        val profile = companyProfile()
        productsShown(profile)
        val list = profile.findViewById<RecyclerView>(R.id.rv_profile)
        // The first product row, type 106.
        val row = rows(profile).indexOf(106)
        list.scrollToPosition(row)
        shadowOf(Looper.getMainLooper()).idle()
        val photos = list.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<ViewPager2>(R.id.productPhotoPager)
        ((photos.getChildAt(0) as RecyclerView).getChildAt(0)).performClick()
        val productIntent = shadowOf(profile).nextStartedActivity
        assertEquals(ProductActivity::class.java.name, productIntent.component!!.className)
        val product = Robolectric.buildActivity(ProductActivity::class.java, productIntent).also { screens += it }.setup().get()
        var more: View? = null
        assertTrue(waitFor {
            // Each pass scrolls the product list to position 4 to bring the button into view, then
            // searches the window for a shown buttonMoreInfo.
            product.findViewById<RecyclerView>(R.id.rv_product).scrollToPosition(4)
            below(product.window.decorView).firstOrNull { it.id == R.id.buttonMoreInfo && it.isShown }?.also { more = it } != null
        })
        more!!.performClick()
        val orderIntent = shadowOf(product).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, orderIntent.component!!.className)
        assertTrue(orderIntent.getStringExtra("profileData")!!.contains("Studio 1"))
        val order = Robolectric.buildActivity(OrderActivity::class.java, orderIntent).also { screens += it }.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val fields = order.findViewById<RecyclerView>(R.id.product_items)
        // Only children with a text field yield inputs, and the first three hints are Name, Phone
        // and E-mail, so inputs[0], [1] and [2] match them.
        val inputs = (0 until fields.childCount).mapNotNull { fields.getChildAt(it).findViewById<TextInputEditText>(R.id.textInputEditText) }
        assertEquals(listOf("Name", "Phone", "E-mail"), (0 until fields.childCount).mapNotNull { fields.getChildAt(it).findViewById<TextView>(R.id.hintTextView)?.text?.toString() }.take(3))
        inputs[0].setText("Anna")
        // A two-digit phone keeps the order button disabled, as checked after the 300 ms idle
        // below.
        inputs[1].setText("12")
        inputs[2].setText("anna@example.com")
        // The e-mail field opens a text keyboard with the e-mail layout.
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, inputs[2].inputType)
        // Scrolled to the end so the button row is bound before it is read.
        fields.scrollToPosition(fields.adapter!!.itemCount - 1)
        shadowOf(Looper.getMainLooper()).idle()
        val button = order.findViewById<View>(R.id.add_product_order_button)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertFalse(button.isEnabled)

        // A full number enables the button once the 300 ms idle has let the change take effect.
        inputs[1].setText("+79001234567")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertTrue(button.isEnabled)
        button.performClick()
        var next: Intent? = null
        // On failure the message shows the last posted request and the last six CameraAR log
        // lines.
        assertTrue("${AppHost.server.posted.lastOrNull()} ${org.robolectric.shadows.ShadowLog.getLogs().filter { it.tag.startsWith("CameraAR") }.takeLast(6).map { it.msg }}",
            waitFor { shadowOf(order).nextStartedActivity?.also { next = it } != null })
        assertEquals(OrderResponseActivity::class.java.name, next!!.component!!.className)
        val stored = localserver.ProfilesRoute.orders.last()
        // The stored order holds the phone as +7 900 123-45-67 although +79001234567 was typed,
        // and holds product_id 11.
        assertEquals("+7 900 123-45-67", stored["phone"])
        assertEquals("11", stored["product_id"])
        // The response names the order by the count of stored orders, so a single stored order
        // gives Order 1 accepted.
        assertTrue(next!!.getStringExtra("orderResponseData")!!.contains("Order ${localserver.ProfilesRoute.orders.size} accepted"))
        val response = Robolectric.buildActivity(OrderResponseActivity::class.java, next).also { screens += it }.setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // The response screen's text names the company and its phone.
        assertTrue(AppHost.texts(response.window.decorView).contains("Thank you for your order! Studio 1 will call you soon; their phone is +79000000001."))
    }
}
