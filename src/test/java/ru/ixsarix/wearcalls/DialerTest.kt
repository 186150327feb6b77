/*
 * Drives the dialer screen on Robolectric through the compose rule. With nothing typed, Call shows
 * "No number" for a while and then the main screen comes back. Typed digits, Delete, a long press
 * on 0 for a plus and a length cap are checked, then Call opens the pre-call screen with the
 * number.
 */
package ru.ixsarix.wearcalls

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.wearcalls.Device.tap

@RunWith(RobolectricTestRunner::class)
class DialerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun typesANumberAndOpensThePreCallScreenOrSaysNoNumber() {
        Device.installProviders()
        Device.grant()
        Device.startApp()
        rule.tap("Dialer")
        rule.tap("Call")
        rule.onNodeWithText("No number").assertExists()
        // After 2.5 s of compose time the notice is gone and the main screen's prompt shows again.
        rule.mainClock.advanceTimeBy(2500)
        rule.waitForIdle()
        rule.onNodeWithText("Set as default dialer!").assertExists()

        rule.tap("Dialer")
        listOf("5", "6", "7", "Delete").forEach { rule.tap(it) }
        rule.onNodeWithText("0").performTouchInput { longClick() }
        rule.onNodeWithText("+56").assertExists()
        // "+56" and 15 eights would be 18 characters, but only 13 eights are kept, so the number
        // stops at 16 characters.
        repeat(15) { rule.tap("8") }
        rule.onNodeWithText("+56" + "8".repeat(13)).assertExists()
        rule.tap("Call")
        rule.onNodeWithText("+568888888888888").assertExists()
        // No phone account was set up in this test, so the pre-call screen has none to offer.
        rule.onNodeWithText("no phone accounts").assertExists()
        rule.onNodeWithContentDescription("Dialer").assertDoesNotExist()
    }
}
