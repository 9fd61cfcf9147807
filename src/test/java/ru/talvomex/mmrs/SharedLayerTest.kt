/*
 * Checks string-keyed helpers under Robolectric: a name used as a signal that observers subscribe
 * to, preference keys that save and load typed values, and strings parsed as QR text or checked as
 * phones and emails.
 */
package ru.talvomex.mmrs

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Observer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the jobs rest on: signal bus, prefs, QR text parsing, formats. */
@RunWith(RobolectricTestRunner::class)
class SharedLayerTest {
    @Test
    fun setValueAnswersAtOnceAndPostValueOnTheMainLooper() {
        val seen = mutableListOf<Any>()
        val observer = Observer<Any> { seen += it }
        "TEST_SIGNAL".observeForever(observer)
        "TEST_SIGNAL".setValue("now")
        // setValue reaches the observer before it returns, on the test's own thread.
        assertEquals(listOf<Any>("now"), seen)
        "TEST_SIGNAL".postValue("later")
        // postValue queues delivery on the main looper, which Robolectric holds until it is idled.
        assertEquals(1, seen.size)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<Any>("now", "later"), seen)
        "TEST_SIGNAL".removeObserve(observer)
    }

    @Test
    fun lifecycleBoundObserverGoesWithItsOwner() {
        val seen = mutableListOf<Any>()
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        "OWNED_SIGNAL".observe(controller.get(), Observer<Any> { seen += it })
        "OWNED_SIGNAL".setValue(1)
        // Once its activity is destroyed, the bound observer is expected to be dropped, so 2 never
        // arrives.
        controller.pause().stop().destroy()
        "OWNED_SIGNAL".setValue(2)
        assertEquals(listOf<Any>(1), seen)
    }

    @Test
    fun prefsRoundTrip() {
        assertTrue("count".saveIntVar(5))
        // The receiver is the default returned for an absent key, as 7 shows below.
        assertEquals(5, 0.loadVar("count"))
        "flag".saveBoolVar(true)
        assertTrue("flag".loadBoolVar(false))
        "name".saveStringVar("x")
        assertEquals("x", "name".loadStringVar())
        assertEquals(7, 7.loadVar("missing"))
    }

    @Test
    fun qrTextParts() {
        val qr = "cloud=1&qr=company/album/123_abc"
        // 123 is the number before "_" in the path's last part; with no number there, -1 is
        // expected.
        assertEquals(123, qr.getIntPartOfQR())
        assertEquals(1, qr.getCloudPartOfQR())
        assertEquals(0, "qr=company/album/123_abc".getCloudPartOfQR())
        assertEquals(0, "cloud=x&qr=company/album/123_abc".getCloudPartOfQR())
        assertEquals("company/album/123_abc", qr.getUsefullPartOfQR())
        assertEquals(-1, "qr=company/album/abc".getIntPartOfQR())
        assertEquals(3, "5".sign.length)
        assertEquals("5".sign, "id5".sign)
    }

    @Test
    fun formatsAndValidation() {
        assertEquals("999 B", 999L.humanReadableByteCount())
        // 1,500,000 bytes is 1.5 units of 1000², hence "1.5 MB"; String.format uses the same
        // default locale, so the decimal separator matches.
        assertEquals(String.format("%.1f %cB", 1.5, 'M'), 1_500_000L.humanReadableByteCount())
        assertTrue("+7 (912) 345-67-89".isPhone())
        assertFalse("123-45-67".isPhone())
        assertTrue(" a@b.ru ".isEmail())
        assertFalse("a@".isEmail())
    }
}
