/*
 * Starts MainActivity through the compose rule and checks that the main screen shows its Dialer,
 * Contacts and Settings tabs and the default-dialer prompt, then that the app's log file holds the
 * activity's creation line.
 */
package ru.ixsarix.wearcalls

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsMainScreenAndWritesLog() {
        rule.onNodeWithContentDescription("Dialer").assertExists()
        rule.onNodeWithContentDescription("Contacts").assertExists()
        rule.onNodeWithContentDescription("Settings").assertExists()
        rule.onNodeWithText("Set as default dialer!").assertExists()
        val log = AppApp.logger!!.logFile
        assertTrue(log.readText().contains("WearCalls.Main/i: create"))
    }
}
