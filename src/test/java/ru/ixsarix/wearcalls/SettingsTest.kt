/*
 * Drives SettingsActivity by taps and checks what it stores in the app's settings repository.
 * Covered are the PIN lock, the white-list and auto-answer toggles with the lists they reveal,
 * list editing through the numpad, web commands, the PIN itself, the About screen and sharing the
 * log. Each test stores the PIN before launching, taps labels, then waits until the repository's
 * current settings show the change, since the screen stores them asynchronously.
 */
package ru.ixsarix.wearcalls

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.wearcalls.Device.tap
import ru.ixsarix.wearcalls.settings.AppSettings
import ru.ixsarix.wearcalls.settings.SettingsActivity
import java.util.zip.ZipInputStream

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Read fresh each time, so waitFor sees each new value the repository holds.
     */
    private val stored get() = AppApp.instance.settings.current

    private fun open(pin: String = "") {
        // Stored before launch, so the screen starts with that PIN in force.
        runBlocking { AppApp.instance.settings.updateSettings { it.copy(pinCode = pin) } }
        ActivityScenario.launch<Activity>(Intent(Device.app, SettingsActivity::class.java))
    }

    private fun tapAll(vararg labels: String) = labels.forEach { rule.tap(it) }

    /** Waits for what the screen stored through the repository. */
    private fun waitFor(condition: (AppSettings) -> Boolean) = rule.waitUntil(5000) { condition(stored) }

    @Test
    fun pinLockThenTogglesShowTheirLists() {
        open(pin = "1234")
        // 1235 is wrong, so after Action the settings menu, with its Service entry, stays hidden.
        tapAll("1", "2", "3", "5", "Action")
        rule.onNodeWithText("Service").assertDoesNotExist()
        // Delete drops the 5, giving 1234, which opens the menu; the White list entry stays hidden
        // while its toggle is off.
        tapAll("Delete", "4", "Action")
        rule.onNodeWithText("White list").assertDoesNotExist()
        tapAll("WhiteList")
        waitFor { it.isWhiteListEnabled }
        tapAll("All contacts", "Auto answer")
        waitFor { it.allContactsInWhiteList && it.isAutoAnswerEnabled }
        listOf("White list", "Auto answer list").forEach { rule.onNodeWithText(it).assertExists() }
        // Turning the white list off hides its entry again.
        tapAll("WhiteList")
        waitFor { !it.isWhiteListEnabled }
        rule.onNodeWithText("White list").assertDoesNotExist()
    }

    @Test
    fun listsAddEditAndDeleteThroughTheNumpad() {
        open()
        tapAll("WhiteList", "White list", "Add", "1", "2", "3", "Action")
        waitFor { it.whiteList == setOf("123") }
        // Tapping the stored 123 opens it in the numpad; Delete and 4 make 124, which replaces it.
        tapAll("123", "Delete", "4", "Action")
        waitFor { it.whiteList == setOf("124") }
        // "-" asks to remove the entry and "Yes" confirms, leaving the list empty.
        tapAll("-", "Yes")
        waitFor { it.whiteList.isEmpty() }
        tapAll("Back", "Auto answer", "Auto answer list", "Add", "7", "7", "Action")
        waitFor { it.autoAnswerList == setOf("77") }
    }

    @Test
    fun serviceWebCommandsPinAndAbout() {
        open()
        tapAll("Service", "Enabled")
        waitFor { it.isWebCommandsEnabled }
        // The new PIN is stored and then shown on the screen.
        tapAll("PIN code", "4", "2", "Action")
        waitFor { it.pinCode == "42" }
        rule.onNodeWithText("42").assertExists()
        tapAll("About app")
        listOf("WearCalls", "1.02.009-W").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun shareLogOffersTheZippedLogThroughTheFileProvider() {
        open()
        tapAll("Service", "Share log")
        // Share log starts a chooser that wraps an ACTION_SEND with the zipped log as a stream.
        val chooser = shadowOf(Device.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream is served by the app's file provider; opening it yields a zip whose first
        // entry is the log, including this screen's creation line.
        assertEquals("ru.ixsarix.wearcalls.fileprovider", uri.authority)
        ZipInputStream(Device.app.contentResolver.openInputStream(uri)).use {
            assertEquals("wearcalls.log", it.nextEntry!!.name)
            assertTrue(it.readBytes().decodeToString().contains("Settings/i: create"))
        }
    }
}
