/*
 * Opens a starred contact from the Contacts tab and adds its number to the white list and then the
 * auto-answer list, each twice. The first time the number is stored and "Success" is toasted; the
 * second time the list already holds it, and an error is toasted.
 */
package ru.ixsarix.wearcalls

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import ru.ixsarix.wearcalls.Device.tap
import ru.ixsarix.wearcalls.settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class PhoneActionsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun action(label: String, stored: (AppSettings) -> Set<String>, toast: String) {
        rule.tap("Anna Starred")
        rule.tap(label)
        // On the second pass the number is already stored, so the wait ends at once and only the
        // toast tells the two cases apart.
        rule.waitUntil(5000) { "+79991111111" in stored(AppApp.instance.settings.current) }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addsTheNumberToTheWhiteAndAutoAnswerListsOnce() {
        Device.installProviders()
        Device.grant()
        Device.addContact("Anna Starred", true, listOf("Mobile" to "+79991111111"))
        Device.startApp()
        rule.tap("Contacts")
        for (list in listOf("Allow for all time" to AppSettings::whiteList, "Auto-answer for all time" to AppSettings::autoAnswerList)) {
            action(list.first, list.second, "Success")
            action(list.first, list.second, "Error: phone already in list")
        }
    }
}
