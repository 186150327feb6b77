/*
 * Rings the app through TelecomStub under different settings and checks whether it answers the
 * call at once. answeredAtOnce applies the settings, clears the stub's command record, rings, and
 * checks the result against notifications and started screens. It then ends the call and drains
 * the main looper, so the next ring starts clean.
 */
package ru.ixsarix.wearcalls

import android.app.NotificationManager
import android.os.Looper
import android.telecom.Call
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
class AutoAnswerTest {
    private lateinit var telecom: TelecomStub

    /** Whether a call from the number was answered at once, with no notification and no call screen. */
    private fun answeredAtOnce(number: String, settings: (AppSettings) -> AppSettings): Boolean {
        runBlocking { AppApp.instance.settings.updateSettings(settings) }
        telecom.commands.clear()
        val id = telecom.incomingCall(number, Device.watchAccount).first!!
        // Answered means the only command sent to telecom was the answer for this number.
        val answered = telecom.commands == listOf("answer $number")
        val notified = shadowOf(Device.app.getSystemService(NotificationManager::class.java)).size() > 0
        val screen = shadowOf(Device.app).nextStartedActivity
        // An answered call must show nothing, and an unanswered one must post a notification or
        // start the call screen.
        assertEquals(answered, !notified && screen == null)
        telecom.setState(id, Call.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        return answered
    }

    @Test
    fun answersListedNumbersOrTheWhiteListWhenTheListIsEmpty() {
        Device.installProviders()
        Device.grant()
        Device.setUpPhone()
        telecom = TelecomStub(Device.app)
        val listed = { s: AppSettings -> s.copy(isAutoAnswerEnabled = true, autoAnswerList = setOf("+7 (999) 111-11-11")) }
        // The list entry is stored formatted but matches the digits-only caller.
        assertEquals(true, answeredAtOnce("79991111111", listed))
        assertEquals(false, answeredAtOnce("79992222222", listed))
        assertEquals(false, answeredAtOnce("79991111111") { it.copy(isAutoAnswerEnabled = false) })
        val empty = { s: AppSettings -> s.copy(isAutoAnswerEnabled = true, autoAnswerList = emptySet(), whiteList = setOf("79993333333")) }
        assertEquals(false, answeredAtOnce("79993333333", empty))
        // An empty auto-answer list falls back to the white list only once that list is enabled:
        // 79993333333 goes unanswered until then.
        assertEquals(true, answeredAtOnce("79993333333") { empty(it).copy(isWhiteListEnabled = true) })
        // Each ring was ended, so the in-call service holds no call.
        assertNull(telecom.inCallService!!.calls.firstOrNull())
    }
}
