/*
 * Starts the app on a seeded contact and call log and grants the default-dialer and caller-id
 * roles through its prompts. It then checks the order of the Calls list, the pickup of a call
 * added later, the action screen for a number, and an empty list after a full reload.
 */
package ru.ixsarix.wearcalls

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.wearcalls.Device.tap

@RunWith(RobolectricTestRunner::class)
class CallLogTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun rolePromptsThenCallsNewestFirstAndIncrementalReload() {
        Device.installProviders()
        Device.grant()
        Device.addContact("Anna Starred", true, listOf("Mobile" to "+79991111111"))
        val now = System.currentTimeMillis()
        Device.addCall("+79991111111", CallInfo.Type.Incoming, now - 86_400_000, 65)
        Device.addCall("+79992222222", CallInfo.Type.Outgoing, now - 7_200_000, 30)
        Device.addCall("+79993333333", CallInfo.Type.Missed, now - 3_600_000, 0)
        val app = Device.startApp()

        rule.tap("Set as default dialer!")
        app.onActivity { Device.answerRequests(it) }
        rule.tap("Set as default CallerId!")
        app.onActivity { Device.answerRequests(it) }
        rule.tap("Calls")
        // Screen position shows the order. The missed call from an hour ago sits above the
        // outgoing one from two hours ago, which sits above yesterday's call, shown by the starred
        // contact's name.
        assertTrue(top("+79993333333") < top("+79992222222"))
        assertTrue(top("+79992222222") < top("Anna Starred"))

        // Going back and reopening Calls is what loads the call added meanwhile.
        app.onActivity { it.onBackPressed() }
        Device.addCall("+79994444444", CallInfo.Type.Incoming, System.currentTimeMillis(), 5)
        rule.tap("Calls")
        // The new call joins the three loaded before, making four.
        assertEquals(4, CallLogManager.calls.size)
        assertTrue(top("+79994444444") < top("+79993333333"))
        rule.tap("+79994444444")
        rule.onNodeWithText("Action for\n+79994444444").assertExists()

        // The system's call log is emptied: a full reload leaves no calls to show.
        Device.installProviders()
        CallLogManager.getCalls("main")
        assertEquals(0, CallLogManager.callsCount.value)
    }
}
