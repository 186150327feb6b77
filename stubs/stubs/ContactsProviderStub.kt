/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which a watch has and
 * Robolectric has not. It keeps contacts, raw contacts and data rows in a real SQLite database and
 * answers what ContactsManager asks of it: phone rows with their contact's name, star and photo,
 * data rows by contact, phone lookup matched as PhoneNumberUtils.compare matches numbers, raw
 * contact insert, query, update and delete, contact delete, data insert, update and delete, batches
 * with back references (ContentProvider's own applyBatch), and the contact photo.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telephony.PhoneNumberUtils
import java.io.File

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        val a = ContactsContract.AUTHORITY
        addURI(a, "data", DATA)
        addURI(a, "data/phones", PHONES)
        addURI(a, "phone_lookup/*", LOOKUP)
        addURI(a, "raw_contacts", RAW)
        addURI(a, "raw_contacts/#", RAW_ID)
        addURI(a, "contacts/#", CONTACT_ID)
        addURI(a, "contacts/#/photo", CONTACT_PHOTO)
    }

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER," +
                " starred INTEGER NOT NULL DEFAULT 0, account_type TEXT, account_name TEXT)")
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL," +
                " mimetype TEXT NOT NULL, data1, data2, data3, data15 BLOB)")
        // A contact's name and photo are those of its raw contacts' data rows.
        val ofContact = "JOIN raw_contacts x ON x._id = y.raw_contact_id WHERE x.contact_id = r.contact_id"
        val photoUri = "CASE WHEN EXISTS (SELECT 1 FROM data y $ofContact AND y.mimetype = '${Photo.CONTENT_ITEM_TYPE}')" +
                " THEN '${ContactsContract.Contacts.CONTENT_URI}/' || r.contact_id || '/photo' END"
        db.execSQL("CREATE VIEW view_data AS SELECT d._id, d.raw_contact_id, r.contact_id, d.mimetype," +
                " d.data1, d.data2, d.data3, r.starred," +
                " (SELECT y.data1 FROM data y $ofContact AND y.mimetype = '${StructuredName.CONTENT_ITEM_TYPE}'" +
                " LIMIT 1) AS display_name, $photoUri AS photo_uri, $photoUri AS photo_thumb_uri" +
                " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
                       sortOrder: String?): Cursor? = when (matcher.match(uri)) {
        DATA -> db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder)
        PHONES -> db.query("view_data", projection, and("mimetype = ?", selection),
            arrayOf(Phone.CONTENT_ITEM_TYPE) + (selectionArgs ?: emptyArray()), null, null, sortOrder)
        RAW -> db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder)
        LOOKUP -> lookup(uri.lastPathSegment ?: "", projection ?: arrayOf(ContactsContract.PhoneLookup._ID))
        CONTACT_PHOTO -> db.rawQuery("SELECT d.data15 AS ${Photo.PHOTO} FROM data d JOIN raw_contacts r" +
                " ON r._id = d.raw_contact_id WHERE r.contact_id = ? AND d.mimetype = ?",
            arrayOf(uri.pathSegments[1], Photo.CONTENT_ITEM_TYPE))
        else -> null
    }

    /** One row a contact that has a phone equal to the number, as the provider compares numbers. */
    private fun lookup(number: String, projection: Array<String>): Cursor {
        val result = MatrixCursor(projection)
        val seen = mutableSetOf<Long>()
        db.query("view_data", arrayOf("contact_id", "display_name", "starred", "data1", "data2", "data3", "photo_uri"),
            "mimetype = ?", arrayOf(Phone.CONTENT_ITEM_TYPE), null, null, "contact_id").use { c ->
            while (c.moveToNext()) {
                if (!PhoneNumberUtils.compare(number, c.getString(3)) || !seen.add(c.getLong(0))) continue
                val columns = mapOf(
                    ContactsContract.PhoneLookup._ID to c.getLong(0),
                    ContactsContract.PhoneLookup.DISPLAY_NAME to c.getString(1),
                    ContactsContract.PhoneLookup.STARRED to c.getInt(2),
                    ContactsContract.PhoneLookup.NUMBER to c.getString(3),
                    ContactsContract.PhoneLookup.TYPE to c.getString(4),
                    ContactsContract.PhoneLookup.LABEL to c.getString(5),
                    ContactsContract.PhoneLookup.PHOTO_URI to c.getString(6),
                )
                result.addRow(projection.map { columns[it] })
            }
        }
        return result
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = when (matcher.match(uri)) {
        RAW -> {
            val row = ContentValues(values)
            row.put("contact_id", db.insert("contacts", "_id", ContentValues()))
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insert("raw_contacts", null, row))
        }
        DATA -> ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insert("data", null, values))
        else -> null
    }

    /**
     * Only raw_contacts and data rows are updated in this stub; a contacts/# uri changes nothing
     * and gives 0, whereas Android's provider updates a contact's options, such as starred,
     * through that uri.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        when (matcher.match(uri)) {
            RAW -> db.update("raw_contacts", values, selection, selectionArgs)
            DATA -> db.update("data", values, selection, selectionArgs)
            else -> 0
        }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int =
        when (matcher.match(uri)) {
            DATA -> db.delete("data", selection, selectionArgs)
            RAW_ID -> deleteRaw("_id = ?", uri.lastPathSegment!!)
            CONTACT_ID -> if (deleteRaw("contact_id = ?", uri.lastPathSegment!!) > 0) 1 else 0
            else -> 0
        }

    /** Raw contacts with their data rows; a contact goes with its last raw contact. */
    private fun deleteRaw(where: String, id: String): Int {
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE $where)", arrayOf(id))
        val count = db.delete("raw_contacts", where, arrayOf(id))
        db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null)
        return count
    }

    /** The photo as a file, for ContentResolver.openInputStream on a photo uri. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val bytes = query(uri, null, null, null, null)?.use { if (it.moveToFirst()) it.getBlob(0) else null }
            ?: return null
        val file = File.createTempFile("photo", ".img", context!!.cacheDir).apply { writeBytes(bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /**
     * Gives null for every uri in this stub, unlike Android's contacts provider, which returns the
     * MIME type of contact, raw contact and data uris.
     */
    override fun getType(uri: Uri): String? = null

    private fun and(a: String, b: String?) = if (b.isNullOrEmpty()) a else "($a) AND ($b)"

    private companion object {
        const val DATA = 1
        const val PHONES = 2
        const val LOOKUP = 3
        const val RAW = 4
        const val RAW_ID = 5
        const val CONTACT_ID = 6
        const val CONTACT_PHOTO = 7
    }
}
