/*
 * Checks that ContactsManager's add, update and delete reach both the contacts provider and its
 * own lookups. It reads the provider directly: phones lists a contact's phone rows, and starred
 * gives the raw contact's star flag, or null when none is left.
 */
package ru.ixsarix.wearcalls

import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.RawContacts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixsarix.wearcalls.ContactInfo.PhoneItem

@RunWith(RobolectricTestRunner::class)
class ContactsManagerTest {
    private val resolver get() = Device.app.contentResolver

    /** The provider's phone rows of a contact: number, type, label, name. */
    private fun phones(id: Long) = resolver.query(Phone.CONTENT_URI,
        arrayOf(Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.DISPLAY_NAME), "${Phone.CONTACT_ID} = ?", arrayOf(id.toString()), null)!!
        .use { c -> generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getInt(1), c.getString(2), c.getString(3)) else null }.toList() }

    private fun starred(id: Long) = resolver.query(RawContacts.CONTENT_URI, arrayOf(RawContacts.STARRED),
        "${RawContacts.CONTACT_ID} = ?", arrayOf(id.toString()), null)!!.use { if (it.moveToFirst()) it.getInt(0) else null }

    @Test
    fun addUpdateAndDeleteReachTheProviderAndTheCache() {
        Device.installProviders()
        assertTrue(ContactsManager.addContact("Anna", listOf(PhoneItem("+79991111111", "Mobile"), PhoneItem("555", "Dacha")), true))
        val id = ContactsManager.getContacts().single().id
        // The label Mobile becomes TYPE_MOBILE with no label, while Dacha is stored as TYPE_CUSTOM
        // with the label kept.
        assertEquals(listOf(listOf("+79991111111", Phone.TYPE_MOBILE, null, "Anna"), listOf("555", Phone.TYPE_CUSTOM, "Dacha", "Anna")), phones(id))
        assertEquals(1, starred(id))

        val renamed = ContactInfo(id, false, "Anna B", listOf(PhoneItem("777", "Watch")))
        assertTrue(ContactsManager.updateContact(id, renamed))
        // Update replaces the phones instead of merging: only 777 remains, each row carries the
        // new name, and the star is cleared.
        assertEquals(listOf(listOf("777", Phone.TYPE_CUSTOM, "Watch", "Anna B")), phones(id))
        assertEquals(0, starred(id))
        assertEquals(renamed, ContactsManager.getContactById(id))

        assertTrue(ContactsManager.deleteContactById(id))
        assertEquals(emptyList<Any>(), phones(id))
        assertNull(ContactsManager.getContactById(id))
        // Deleting the same id again returns false.
        assertFalse(ContactsManager.deleteContactById(id))

        val withPhoto = Device.addContact("Boris", false, listOf("Mobile" to "+79992222222"), photo = true)
        // Called with resolve = true, the lookup must return the photo that Device.addContact
        // wrote as PNG bytes.
        assertNotNull(ContactsManager.getContactById(withPhoto, resolve = true)!!.photo)
    }
}
