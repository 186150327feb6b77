/*
 * Plays two incoming calls against the call screen. The first rings with a countdown, is answered
 * and then cancelled on the watch, and the second is hung up by the remote side. ring launches the
 * activity the app started for the call, and closed waits for idle and reports whether that
 * activity is finishing.
 */
package ru.ixsarix.wearcalls

import android.app.Activity
import android.telecom.Call
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.wearcalls.Device.tap
import stubs.TelecomStub

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private lateinit var telecom: TelecomStub

    /** An incoming call, and the call screen that the app starts for it. */
    private fun ring(number: String): Pair<String, ActivityScenario<Activity>> {
        val id = telecom.incomingCall(number, Device.watchAccount).first!!
        return id to ActivityScenario.launch(shadowOf(Device.app).nextStartedActivity)
    }

    private fun closed(screen: ActivityScenario<Activity>): Boolean {
        rule.waitForIdle()
        var finishing = false
        screen.onActivity { finishing = it.isFinishing }
        return finishing
    }

    @Test
    fun ringingAnswerCancelAndRemoteHangUp() {
        Device.installProviders()
        Device.grant()
        Device.setUpPhone()
        Device.addContact("Anna Known", false, listOf("Mobile" to "+79991111111"))
        telecom = TelecomStub(Device.app)

        val (_, screen) = ring("+79991111111")
        rule.onNodeWithText("Anna Known").assertExists()
        rule.onNodeWithText("Ringing: 60").assertExists()
        rule.mainClock.advanceTimeBy(3000)
        // Three seconds of the compose test clock take the countdown from 60 to 57.
        rule.onNodeWithText("Ringing: 57").assertExists()
        rule.tap("Call")
        // The talk timer is checked after a real 1.5 s sleep rather than by advancing the compose
        // clock, and must read 00:01.
        Thread.sleep(1500)
        rule.onNodeWithText("00:01").assertExists()
        rule.tap("Cancel")
        // Cancel after answering sends a disconnect, so telecom saw exactly these two commands in
        // this order.
        assertEquals(listOf("answer +79991111111", "disconnect +79991111111"), telecom.commands)
        assertTrue(closed(screen))
        screen.close()

        val (id, next) = ring("+79992222222")
        rule.onNodeWithText("+79992222222").assertExists()
        telecom.setState(id, Call.STATE_DISCONNECTED)
        assertTrue(closed(next))
    }
}
