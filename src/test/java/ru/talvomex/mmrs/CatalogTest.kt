/*
 * Robolectric tests of the photographers catalog, reached from the camera and the gallery, with
 * its rubric sheet, the ticket form and the report form. Each test builds its activities through
 * start, which records every controller so that close() can tear them down in reverse order and
 * dispose the engine controller they share. Because replies arrive from other threads, waiting
 * goes through await, which advances the main looper in 100 ms steps until a condition holds.
 * Submitted forms are checked against the tickets and reports that CatalogRoute records, read at
 * the index the list had before the submit.
 */
package ru.talvomex.mmrs

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import cn.garretix.sdk.IGarreTixController
import localserver.CatalogRoute
import org.junit.After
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
import org.robolectric.android.controller.ActivityController
import ru.talvomex.katalog.photographers.PhotographerSheetFragment
import ru.talvomex.katalog.photographers.PhotographersActivity
import ru.talvomex.katalog.photographers.reportaproblem.ReportAProblemFragment
import ru.talvomex.katalog.photographers.ticket.CustomTextInputLayout
import ru.talvomex.katalog.photographers.ticket.TicketFragment
import ru.talvomex.mmrs.gallery.GalleryActivity
import java.io.File
import java.time.Duration

/** J10-J12: the photographers catalog, its rubric sheet, the ticket form and the report form. */
@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Every activity controller built in a test, in build order; close() walks it reversed so
     * later screens go before the ones that opened them.
     */
    private val controllers = mutableListOf<ActivityController<out Activity>>()

    @After
    fun close() {
        controllers.reversed().forEach {
            // Only activities still at STARTED or later are paused and stopped, so one the test
            // already stopped, as the camera in the first test, is only destroyed.
            if ((it.get() as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) it.pause().stop()
            it.destroy()
        }
        // The engine controller is held on IGarreTixController's class, not on an activity, so it
        // is disposed and cleared here to keep the next test from reusing it.
        IGarreTixController.sharedInstance?.dispose()
        IGarreTixController.sharedInstance = null
    }

    /**
     * The controller is added to the list before setup(), so it is still torn down if setup
     * throws.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** Idles the main looper (frames, animations, posted replies) until [done], at most 10 s. */
    private fun await(done: () -> Boolean) {
        // The 10 s limit is wall-clock time: each pass moves the looper clock 100 ms, then sleeps
        // 20 ms so that work on other threads can land.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Fails the test if the deadline passed with the condition still false.
        assertTrue(done())
    }

    /** Two stored orders: photo 5 of company 3 and photo 6 of company 7. */
    private fun storeOrders() = listOf(5 to 3, 6 to 7).forEach { (id, company) ->
        val dir = File(app.filesDir, "orders/id%010d".format(id)).apply { mkdirs() }
        File(dir, "index.json").writeText("""{"meta":{"id":"$id","companyId":$company,"company":"Studio $company"},"hash":"h$id"}""")
        File(dir, "qr.txt").writeText("cloud=0&qr=company/album/${id}_abc")
    }

    /** The catalog started with the camera's intent, once its cards are in. */
    private fun catalog(intent: Intent = app.createOrdersIntent().putExtra("from", "catalog")): PhotographersActivity {
        // The property is read only for the effect of evaluating it; its value is unused.
        AppHost.server
        storeOrders()
        val catalog = start(PhotographersActivity::class.java, intent)
        val list = catalog.findViewById<RecyclerView>(R.id.rvPhotographers)
        // Ready once the list has a first card and that card's nested rubric list has a child; a
        // card without that list yet counts as 0.
        await { list.childCount > 0 && (list.getChildAt(0).findViewById<RecyclerView>(R.id.photographer_card_rubrics)?.childCount ?: 0) > 0 }
        return catalog
    }

    /**
     * The index counts attached child views, not adapter positions.
     */
    private fun card(catalog: PhotographersActivity, index: Int = 0) =
        catalog.findViewById<RecyclerView>(R.id.rvPhotographers).getChildAt(index)

    /** Idles the main looper, the clock moving, until the app starts another activity. */
    private fun nextStarted(): Intent {
        var intent: Intent? = null
        // nextStartedActivity removes the intent from the queue, so the one found is kept in
        // intent; otherwise the final done() in await would read null and fail.
        await { (shadowOf(app).nextStartedActivity ?: intent).also { intent = it } != null }
        return intent!!
    }

    @Test
    fun cameraCatalogButtonOpensOneCardPerMatchingPhotographerAndItsGalleryButtonTheOrders() {
        val camera = AppHost.launchCamera().also { controllers += it }
        storeOrders()
        camera.get().findViewById<View>(R.id.contacts_bt).performClick()
        val intent = nextStarted()
        assertEquals("catalog", intent.getStringExtra("from"))
        // Leaving the camera stopped, as on switching screens, means close() later only destroys
        // it.
        camera.pause().stop()
        val catalog = catalog(intent)
        val list = catalog.findViewById<RecyclerView>(R.id.rvPhotographers)
        // Two stored orders of companies 3 and 7 give two cards; the card order is not relied on,
        // so the titles are compared as a set.
        assertEquals(2, list.adapter!!.itemCount)
        val names = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.photographer_card_title).text.toString() }
        assertEquals(setOf("Anna Lind Studio", "Boris Photo"), names.toSet())
        // The web view fallback stays hidden while cards are shown.
        assertEquals(View.GONE, catalog.findViewById<View>(R.id.pullToRefreshWebView).visibility)

        // The catalog's gallery button opens the gallery with the stored orders; the gallery's catalog button leads back.
        catalog.findViewById<View>(R.id.gallery_bt).performClick()
        val galleryIntent = nextStarted()
        assertEquals(GalleryActivity::class.java.name, galleryIntent.component!!.className)
        val gallery = start(GalleryActivity::class.java, galleryIntent)
        // The gallery shows one row per stored order.
        assertEquals(2, gallery.findViewById<ListView>(R.id.galleryList).adapter.count)
        gallery.findViewById<View>(R.id.contacts_bt).performClick()
        assertEquals(PhotographersActivity::class.java.name, nextStarted().component!!.className)
    }

    @Test
    fun rubricTapOpensItsSheetAndTicketNeedsAValidPhone() {
        val catalog = catalog()
        // The email the ticket must target is chosen by the first card's title, since either
        // photographer may come first.
        val email = mapOf("Anna Lind Studio" to "anna@studio.example", "Boris Photo" to "boris@photo.example")[
            card(catalog).findViewById<TextView>(R.id.photographer_card_title).text.toString()]
        card(catalog).findViewById<RecyclerView>(R.id.photographer_card_rubrics).getChildAt(0).performClick()
        // Fragment transactions commit later, so the sheet is awaited until resumed.
        await { catalog.supportFragmentManager.findFragmentByTag("TAG_RUBRIC_FRAGMENT")?.isResumed == true }
        val sheet = catalog.supportFragmentManager.findFragmentByTag("TAG_RUBRIC_FRAGMENT") as PhotographerSheetFragment
        assertEquals("Wedding", sheet.requireView().findViewById<TextView>(R.id.dialog_title_text).text.toString())

        sheet.requireView().findViewById<View>(R.id.order_this_cell).performClick()
        await { catalog.supportFragmentManager.findFragmentByTag("TAG_RUBRIC_ORDER_FRAGMENT")?.isResumed == true }
        val ticket = catalog.supportFragmentManager.findFragmentByTag("TAG_RUBRIC_ORDER_FRAGMENT") as TicketFragment
        val form = ticket.requireView()
        form.findViewById<EditText>(R.id.edit_text_name).setText("Ivan")
        form.findViewById<EditText>(R.id.editTextCoordinates).setText("Kazan")
        // The field that the binding calls phoneInput takes the free text that the stored ticket
        // carries as message.
        ticket.binding.phoneInput.setText("Two hours in the park")
        val phone = form.findViewById<EditText>(R.id.editTextPhone)
        phone.setText("12-34")
        // Calling the focus listener with hasFocus false runs the check that a real focus loss
        // would trigger.
        phone.onFocusChangeListener.onFocusChange(phone, false)
        shadowOf(Looper.getMainLooper()).idle()
        val submit = form.findViewById<View>(R.id.submitBtn)
        // The text "12-34" is not taken as a phone number, so submit stays disabled and the layout
        // shows the not_like_phone error.
        assertFalse(submit.isEnabled)
        assertEquals(getLocalizedString("not_like_phone"), form.findViewById<CustomTextInputLayout>(R.id.phoneInputLayout).error?.toString())

        // A full number clears the error and enables submit without another focus change.
        phone.setText("+7 900 123-45-67")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(form.findViewById<CustomTextInputLayout>(R.id.phoneInputLayout).error)
        assertTrue(submit.isEnabled)
        // The recorded list may already hold tickets from earlier tests; the new one sits at the
        // old size.
        val before = CatalogRoute.tickets.size
        submit.performClick()
        await { ticket.binding.successStatusLayout.visibility == View.VISIBLE }
        val stored = CatalogRoute.tickets[before]
        // Each form value is matched to the request field it is sent as, the rubric going as
        // rubric_id and the card's email as target_email.
        assertEquals(listOf("Ivan", "Two hours in the park", phone.text.toString(), "Kazan", email, "Wedding"),
            listOf("user_name", "message", "email_or_phone", "city", "target_email", "rubric_id").map { stored[it] })
    }

    @Test
    fun reportReachesTheServerWithItsFieldsAndCancelCloses() {
        val catalog = catalog()
        card(catalog).findViewById<View>(R.id.photographer_card_report).performClick()
        await { catalog.supportFragmentManager.findFragmentByTag("TAG_REPORTAPROBLEM_FRAGMENT")?.isResumed == true }
        val report = catalog.supportFragmentManager.findFragmentByTag("TAG_REPORTAPROBLEM_FRAGMENT") as ReportAProblemFragment
        val form = report.requireView()
        form.findViewById<EditText>(R.id.textValue_rtp_name).setText("Olga")
        form.findViewById<EditText>(R.id.textValue_rtp).setText("The video does not play")
        val phone = form.findViewById<EditText>(R.id.textValue_rtp_email).apply { setText("+7 900 765-43-21") }
        shadowOf(Looper.getMainLooper()).idle()
        // As with tickets, the new report is the one at the size taken before submitting.
        val before = CatalogRoute.reports.size
        form.findViewById<View>(R.id.submit_request_photographer).performClick()
        await { report.binding.successStatusLayout.visibility == View.VISIBLE }
        val stored = CatalogRoute.reports[before]
        assertEquals(listOf("Olga", "The video does not play", phone.text.toString()),
            listOf("user_name", "message", "phone").map { stored[it] })
        // photo_id must be one of the stored order ids as getOrderIds reads them.
        assertTrue(stored["photo_id"] in getOrderIds(app))

        form.findViewById<View>(R.id.cancel_request_photographer).performClick()
        // Cancel removes the report fragment from the manager entirely.
        await { catalog.supportFragmentManager.findFragmentByTag("TAG_REPORTAPROBLEM_FRAGMENT") == null }
    }
}
