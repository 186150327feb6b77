/*
 * Starts the app without the contacts permission and grants it through the screen's prompt. It
 * checks that the list shows the starred and the white-listed contact but not the other one.
 * Tapping a one-number contact opens its action screen, while a contact with two numbers first
 * shows its numbers, each leading to its own action screen.
 */
package ru.ixsarix.wearcalls

import android.Manifest
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.wearcalls.Device.tap

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun permissionThenStarredAndWhiteListedContactsWithDetails() {
        Device.installProviders()
        // Every permission but READ_CONTACTS is granted, so the Contacts screen asks for it first.
        Device.grant(AppConst.getAllPermissions() - Manifest.permission.READ_CONTACTS)
        Device.addContact("Anna Starred", true, listOf("Mobile" to "+7 999 111-11-11", "Work" to "+7 495 111-11-11"), photo = true)
        Device.addContact("Boris Listed", false, listOf("Home" to "+7 999 222-22-22"))
        Device.addContact("Carl Other", false, listOf("Mobile" to "+7 999 333-33-33"))
        // The digits-only white-list entry matches Boris's formatted number.
        runBlocking { AppApp.instance.settings.updateSettings { it.copy(whiteList = setOf("79992222222")) } }
        val app = Device.startApp()

        rule.tap("Contacts")
        rule.tap("Grant permission")
        app.onActivity { Device.answerRequests(it) }
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Photo Anna Starred").assertExists()
        rule.onNodeWithText("Carl Other").assertDoesNotExist()

        rule.tap("Boris Listed")
        rule.onNodeWithText("Action for\n+7 999 222-22-22").assertExists()
        app.onActivity { it.onBackPressed() }
        rule.tap("Anna Starred")
        rule.onNodeWithText("+7 999 111-11-11").assertExists()
        rule.tap("+7 495 111-11-11")
        rule.onNodeWithText("Action for\n+7 495 111-11-11").assertExists()
    }
}
