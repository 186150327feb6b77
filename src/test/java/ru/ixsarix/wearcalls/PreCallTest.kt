/*
 * Walks from the Contacts tab through a starred contact to the pre-call screen. It checks the
 * name, the number's label and the account shown first, then picks the Phone account. Call must
 * hand the number to telecom with that account's handle and start CallActivity.
 */
package ru.ixsarix.wearcalls

import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.wearcalls.Device.tap

@RunWith(RobolectricTestRunner::class)
class PreCallTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun showsTheContactAndAccountAndPlacesTheCallThroughThePickedAccount() {
        Device.installProviders()
        Device.grant()
        Device.setUpPhone()
        Device.addContact("Anna Starred", true, listOf("Mobile" to "+79991111111"))
        Device.startApp()
        listOf("Contacts", "Anna Starred", "Call").forEach { rule.tap(it) }
        // Before any pick the screen shows the account labelled eSIM.
        listOf("Anna Starred", "(Mobile)", "eSIM").forEach { rule.onNodeWithText(it).assertExists() }

        rule.tap("Select account")
        rule.tap("Phone")
        rule.onNodeWithText("Phone").assertExists()
        rule.tap("Call")
        // The one call placed through the shadowed TelecomManager: its address is the contact's
        // number, and its extras carry the handle of the account picked above.
        val placed = shadowOf(Device.app.getSystemService(TelecomManager::class.java)).onlyOutgoingCall
        assertEquals("+79991111111", placed.address.schemeSpecificPart)
        @Suppress("DEPRECATION")
        assertEquals(Device.phoneAccount, placed.extras.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE))
        assertEquals(CallActivity::class.java.name, shadowOf(Device.app).nextStartedActivity.component!!.className)
    }
}
