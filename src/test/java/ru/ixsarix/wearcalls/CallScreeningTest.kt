/*
 * Checks the screening response the app gives to incoming calls under white-list and auto-answer
 * settings. screen applies the settings, rings through TelecomStub, ends any call let through, and
 * requires that a call got an id exactly when it was not disallowed. flags puts five response
 * fields in a fixed order for comparison.
 */
package ru.ixsarix.wearcalls

import android.os.Looper
import android.telecom.Call
import android.telecom.CallScreeningService.CallResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.wearcalls.settings.AppSettings
import stubs.TelecomStub

@RunWith(RobolectricTestRunner::class)
class CallScreeningTest {
    private lateinit var telecom: TelecomStub

    /** The screening response to a call from the number; a call let through is ended again. */
    private fun screen(number: String?, settings: (AppSettings) -> AppSettings): CallResponse {
        runBlocking { AppApp.instance.settings.updateSettings(settings) }
        val (id, response) = telecom.incomingCall(number, Device.watchAccount)
        if (id != null) telecom.setState(id, Call.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(response!!.disallowCall, id == null)
        return response
    }

    private fun CallResponse.flags() = listOf(disallowCall, rejectCall, skipCallLog, skipNotification, silenceCall)

    @Test
    fun whiteListContactsAndAutoAnswerSilence() {
        Device.installProviders()
        Device.grant()
        Device.setUpPhone()
        Device.addContact("Anna Known", false, listOf("Mobile" to "+7-999-444-44-44"))
        telecom = TelecomStub(Device.app)
        val allowed = listOf(false, false, false, false, false)
        // A rejected call is disallowed, rejected and kept out of notifications, but still written
        // to the call log.
        val rejected = listOf(true, true, false, true, false)

        assertEquals(allowed, screen("79992222222") { it }.flags())
        val on = { s: AppSettings -> s.copy(isWhiteListEnabled = true, whiteList = setOf("+7 (999) 111-11-11")) }
        assertEquals(allowed, screen("79991111111", on).flags())
        assertEquals(rejected, screen("79992222222", on).flags())
        assertEquals(rejected, screen("79994444444", on).flags())
        // A call with no number is rejected while the white list is on.
        assertEquals(rejected, screen(null, on).flags())
        // A number known only from a contact is let through only with allContactsInWhiteList on.
        assertEquals(allowed, screen("79994444444") { on(it).copy(allContactsInWhiteList = true) }.flags())
        val silenced = screen("+79991111111") { on(it).copy(isAutoAnswerEnabled = true, autoAnswerList = setOf("79991111111")) }
        // An auto-answered number is let through with only silenceCall set.
        assertEquals(listOf(false, false, false, false, true), silenced.flags())
        assertNull(telecom.inCallService!!.calls.firstOrNull())
    }
}
