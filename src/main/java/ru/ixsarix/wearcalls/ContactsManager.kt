/*
 * Keeps an in-memory map from contact id to ContactInfo, filled from the Android contacts provider
 * and served to callers by list and lookup methods. getContacts(src) loads phone rows that are
 * starred or whitelisted into the map, behind a flag: while a load runs, a second load returns
 * false and the list getter returns an empty list. Lookups by id or by phone check the map first;
 * with resolve set they query the provider, and a phone lookup also stores what it finds. Add,
 * update and delete methods write to the provider and then mirror a successful change in the map.
 * The context and resolver are fetched lazily from the application instance on first use.
 */
package ru.ixsarix.wearcalls

import android.content.ContentProviderOperation
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import androidx.core.net.toUri
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.clearPhone

// manages device contacts and their cache
object ContactsManager {

    private val logger = AppLogger("Cont.Man")

    /**
     * Resolved on first access, so AppApp.instance is only read once some member needs the
     * context.
     */
    private val context by lazy { AppApp.instance.applicationContext }

    private val resolver by lazy { context.contentResolver }

    /**
     * Keyed by the aggregate contact id. Each value holds that contact's phones as collected so
     * far. Reads, loads and writes all go through this one map.
     */
    private val cache = mutableMapOf<Long, ContactInfo>()

    /**
     * While a load is running this returns an empty list rather than a partly built one. Otherwise
     * it returns a snapshot list, so later changes to the map do not show up in it.
     */
    fun getContacts(): List<ContactInfo> {
        if (contactsLock) return emptyList()
        return cache.values.toList()
    }

    fun isEmpty(): Boolean = cache.isEmpty()

    /**
     * Only empties the map; the lock is untouched. Until the next load, lookups with resolve false
     * return null for every id and phone.
     */
    fun clearCache() {
        cache.clear()
    }

    /**
     * Set for the length of getContacts(src). While it is set, further loads are refused and
     * getContacts() returns empty.
     */
    private var contactsLock = false

    /**
     * src is used only in the log. Returns false when a load is already running or a permission is
     * missing; otherwise it returns true once the query is done, even if no rows matched.
     */
    fun getContacts(src: String): Boolean {
        logger.i("getContacts[$src]")
        if (contactsLock) {
            logger.w("  x: locked")
            return false
        }
        else if (!hasContactsPermission) {
            logger.w("  x: no permissions")
            return false
        }
        contactsLock = true
        var c = 0
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.STARRED,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.LABEL,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
        )
        // Membership is tested with the clearPhone() form of each row's number, so a whitelist
        // entry matches only if it is stored in that same form.
        val whiteList = AppApp.instance.settings.current.whiteList
        logger.i("white list: ${whiteList.toString()}")
        resolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null
        )?.use { cursor ->
            val colId = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val colStar = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)
            val colName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val colPhone = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            val colLabel = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)
            val colPhoto = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)
            // Each row is one phone number of one contact, so a contact with three numbers yields
            // three rows that share the same CONTACT_ID.
            while (cursor.moveToNext()) {
                val id = cursor.getLong(colId)
                val star = cursor.getInt(colStar)
                val name = cursor.getString(colName)
                val phone = cursor.getString(colPhone)!!
                val clearPhone = phone.clearPhone()
                val label = cursor.getString(colLabel) ?: ""
                var info = cache[id]
                // Rows that are neither starred nor whitelisted are skipped and never reach the
                // map.
                if (star != 0 || clearPhone in whiteList) {
                    // The current row's phone goes first and the phones already cached follow.
                    // Example: cached [B], row with A gives [A, B]. newPhone equals the first item
                    // and is used only in the log line.
                    val phones = mutableListOf(ContactInfo.PhoneItem(phone, label))
                    val newPhone = ContactInfo.PhoneItem(phone, label)
                    if (info == null) {
                        // The thumbnail is decoded only when the id is first seen. Later rows of
                        // the same contact keep the bitmap from the first row. A failed decode or
                        // open is logged and leaves photo null.
                        val uri = cursor.getString(colPhoto)?.toUri()
                        val photo = if (uri != null) {
                            try {
                                resolver.openInputStream(uri)?.use {
                                    BitmapFactory.decodeStream(it)
                                }
                            } catch (e: Exception) {
                                logger.e("x: ${e.message}")
                                null
                            }
                        } else {
                            null
                        }
                        // new contact
                        val contact = ContactInfo(
                            id = id,
                            starred = star != 0,
                            name = name!!,
                            phones = phones,
                            photoUri = uri,
                            photo = photo
                        )
                        cache[id] = contact
                        if (Platform.isDebug()) logger.i("+ ${contact.toString()}")
                        // c counts accepted phone rows, not distinct contacts: one starred contact
                        // with two numbers adds 2.
                        c++
                    } else {
                        phones += info.phones
                        info = info.copy(phones = phones)
                        cache[id] = info
                        if (Platform.isDebug()) logger.i("u ${info.name} +${newPhone.toString()}")
                        c++
                    }
                }
            }
        }
        logger.i("  -> $c contacts retrieved")
        // In debug builds only, and only when no row was accepted, two fixed test contacts are put
        // in the map under ids 1 and 2, replacing any entries with those ids.
        if (c == 0 && Platform.isDebug()) {
            // add test contact, for debug purposes
            val phones = listOf(
                ContactInfo.PhoneItem("79991234567", "Mobile"),
            )
            val fake = ContactInfo(
                id = 1,
                starred = true,
                name = "Ивановский Иван Иванович",
                phones = phones,
                photo = BitmapFactory.decodeResource(context.resources, R.drawable.contact_128)
            )
            cache[fake.id] = fake
            logger.i("  -> append fake contact ${fake.toString()}")
            // add another test contact
            val phones2 = listOf(
                ContactInfo.PhoneItem("79995555555", "Mobile"),
                ContactInfo.PhoneItem("79091234567", "Watch"),
            )
            val other = ContactInfo(
                id = 2,
                starred = true,
                name = "Петровский Пётр Петрович",
                phones = phones2
            )
            cache[other.id] = other
            logger.i("  -> append second fake contact ${other.toString()}")
        }
        // Cleared only on the normal path; the true result means the load finished, not that
        // anything was found.
        contactsLock = false
        return true
    }

    val hasContactsPermission : Boolean
        get() {
            // all() on an empty permission list gives true, so the check passes when AppConst
            // lists no permissions.
            return AppConst.getContactsPermissions().all {
                context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
            }
    }

    /**
     * Maps the three common phone types to words; every other type, custom included, becomes
     * "Other". addContact(name, phones) maps the same three words back to types.
     */
    fun getLabelFromType(type: Int): String {
        return when (type) {
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "Mobile"
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "Home"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "Work"
            else -> "Other"
        }
    }

    /**
     * A cache hit is returned whatever resolve says. On a miss with resolve false the result is
     * null and no query is made. A resolved contact is returned without being stored in the cache.
     */
    fun getContactById(id: Long, resolve: Boolean = false): ContactInfo? {
        logger.i("get contact by id: $id")
        cache[id]?.run {
            logger.i("  -> [cache] ${if (Platform.isDebug()) toString() else ""}")
            return this
        }
        if (!resolve) {
            logger.i("  x [cache]")
            return null
        }
        try {
            // The Data table has one row per data item. Selecting by CONTACT_ID returns the name,
            // phone and other rows of every raw contact in the aggregate. Rows of other mimetypes
            // add nothing but their star and photo values.
            val uri = ContactsContract.Data.CONTENT_URI
            val selArgs = arrayOf(id.toString())

            val cols = arrayOf(
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
                ContactsContract.CommonDataKinds.Phone.STARRED,
                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
            )

            var name = ""
            val phones = mutableListOf<ContactInfo.PhoneItem>()
            var starred = false
            var avatarUri: Uri? = null

            resolver.query(uri, cols, "${ContactsContract.Data.CONTACT_ID} = ?", selArgs, null)?.use { cursor ->
                val colMime = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
                val colName = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME)
                val colNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                val colType = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
                val colLabel = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)
                val colStar = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.STARRED)
                val colPhoto = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI)
                while (cursor.moveToNext()) {
                    when(cursor.getString(colMime)) {
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ->
                            name = cursor.getString(colName) ?: ""
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
                            phones.add(
                                ContactInfo.PhoneItem(
                                    cursor.getString(colNum) ?: "",
                                    cursor.getInt(colType).let { t ->
                                        if (t == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                                            cursor.getString(colLabel) ?: "Other"
                                        } else {
                                            getLabelFromType(t)
                                        }
                                    }
                                )
                            )
                    }
                    // Star is read from every row, so the last row's value wins. The photo uri is
                    // replaced only by a row that has one.
                    starred = (cursor.getInt(colStar) == 1)
                    cursor.getString(colPhoto)?.run { toUri() }?.let {
                        avatarUri = it
                    }
                }
            }
            // A contact with neither a name row nor a phone row counts as not found.
            if (name.isEmpty() && phones.isEmpty()) {
                return null
            }
            val contact = ContactInfo(
                id = id,
                starred = starred,
                name = name,
                phones = phones,
                // The contact's photo is read once, when a row gave its uri.
                photo = avatarUri?.let { getPhoto(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id)) },
                photoUri = avatarUri
            )
            if (Platform.isDebug()) logger.i("  -> $contact")
            else logger.i("  -> Contact{}")
            return contact
        }
        catch (e: Exception) {
            logger.e("  X: ${e.message}")
            return null
        }
    }

    /**
     * With resolve true, a provider hit is stored in the cache, so the next call for that number
     * is served from the map.
     */
    fun getContactByPhone(phone: String, resolve: Boolean = false): ContactInfo? {
        // check phone
        if (!PhoneNumberUtils.isGlobalPhoneNumber(phone)) {
            return null
        }
        // contact retrieve
        logger.i("get contact for $phone")
        // first trying cache lookup
        val clearPhone = phone.clearPhone()
        // Scans every cached contact and compares the clearPhone() forms of both numbers. When
        // several contacts share a number, the first in map order is returned and the count is
        // only logged.
        val found = cache.filter {
            it.value.phones.any { p -> p.phone.clearPhone() == clearPhone }
        }
        found.values.firstOrNull()?.run {
            logger.i("  -> [cache] ${if (Platform.isDebug()) toString() else ""} ${found.values.size} found")
            return this
        }
        if (!resolve) {
            logger.i("  x [cache]")
            return null
        }
        try {
            // PhoneLookup matches numbers the way the provider does, so the raw string is passed
            // URL-encoded and not cleared.
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
            val projection = arrayOf(
                ContactsContract.PhoneLookup.DISPLAY_NAME, // 0
                ContactsContract.PhoneLookup._ID, // 1
                ContactsContract.PhoneLookup.STARRED, // 2
                ContactsContract.PhoneLookup.PHOTO_URI, // 3
            )
            val cursor: Cursor = resolver.query(uri, projection, null, null, null) ?: run {
                logger.i("  x: cursor null")
                return null
            }
            // Only the first lookup row is used. The result carries just the searched number as
            // its single phone. use closes the cursor on every path, a thrown exception included.
            cursor.use { if (cursor.moveToFirst()) {
                val name = cursor.getString(0)
                val contactId = cursor.getLong(1)
                val star = cursor.getInt(2)
                val photoUri = cursor.getString(3)?.toUri()
                val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                // Returns null when the contact has no photo stream; the contact is still built.
                val avatar = getPhoto(contactUri)
                val c = ContactInfo(
                    id = contactId,
                    starred = star != 0,
                    name = name!!,
                    phones = listOf(ContactInfo.PhoneItem(phone)),
                    photoUri = photoUri,
                    photo = avatar
                )
                if (Platform.isDebug()) logger.i("  -> $c")
                else logger.i("  -> Contact{}")
                // Replaces any cached entry for this id, including its full phone list, with this
                // single-number entry.
                cache[c.id] = c
                return c
            }
            else {
                logger.e("  x: cursor error")
            } }
        }
        catch (e: Exception) {
            logger.e("  X: ${e.message}")
        }
        return null
    }

    /**
     * A null uri returns null without logging. The stream is closed by use after decoding, and a
     * stream the decoder cannot read gives null.
     */
    private fun getPhoto(uri: Uri?): Bitmap? {
        uri ?: return null
        logger.i("get photo: $uri")
        val stream = ContactsContract.Contacts.openContactPhotoInputStream(context.contentResolver, uri)
        if (stream == null) {
            logger.i("  -> null")
            return null
        }
        // available() is only logged and does not limit the decode.
        logger.i("  -> ${stream.available()}")
        return stream.use { BitmapFactory.decodeStream(it) }
    }

    // add contact with its first phone
    fun addContact(contact: ContactInfo): Boolean {
        logger.i("add contact: $contact")
        // A missing first phone or an empty first number returns false before anything is written.
        if (contact.phones.firstOrNull() == null || contact.phones.firstOrNull()!!.phone.isEmpty()) {
            logger.w("x: no phone")
            return false
        }
        val values = ContentValues()
        // With empty values the provider creates a raw contact and returns its uri; the id is that
        // uri's last segment. A null uri stops the method before any data row is written.
        val uri = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, values)
        logger.i("contact uri: $uri")
        if (uri == null) return false
        val rawId = ContentUris.parseId(uri)
        logger.i("contact id: $rawId")
        values.clear()
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
        values.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE
        )
        values.put(
            ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
            contact.name
        )
        // Links the name row to the new raw contact through RAW_CONTACT_ID. The cache is not
        // updated by this method.
        resolver.insert(ContactsContract.Data.CONTENT_URI, values)
        values.clear()
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
        values.put(
            ContactsContract.Data.MIMETYPE,
            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
        )
        values.put(
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            contact.phones.first().phone
        )
        // An empty label is stored as TYPE_MOBILE with no LABEL. Any other label, even "Home", is
        // stored as TYPE_CUSTOM with that text.
        if (contact.phones.first().label.isEmpty()) {
            values.put(
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
            )
        }
        else { // label is not empty, store it as custom type
            values.put(
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
            )
            values.put(
                ContactsContract.CommonDataKinds.Phone.LABEL,
                contact.phones.first().label
            )
        }
        resolver.insert(ContactsContract.Data.CONTENT_URI, values)

        // The result reflects only the raw contact insert; the results of the two data inserts are
        // not read.
        return true
    }

    // add new contact with all its phones
    fun addContact(name: String, phones: List<ContactInfo.PhoneItem>, starred: Boolean = false): Boolean {
        logger.i("add contact: $name $phones")
        var c = false
        // The operations run in one batch in list order. The raw contact insert must stay at index
        // 0, because the back references below point to it.
        val ops = ArrayList<ContentProviderOperation>()
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.STARRED, if (starred) 1 else 0)
                .build()
        )
        // Back reference 0 fills RAW_CONTACT_ID with the id from the first operation's result,
        // which is not known before the batch runs.
        ops.add(
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name)
                .build()
        )
        for (phone in phones) {
            // Example: "Home" becomes TYPE_HOME with no label, while "Watch" becomes TYPE_CUSTOM
            // and keeps LABEL "Watch".
            val type = when (phone.label) {
                "Mobile" -> ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                "Home" -> ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                "Work" -> ContactsContract.CommonDataKinds.Phone.TYPE_WORK
                else -> ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
            }
            val builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
            if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.label)
            }
            ops.add(builder.build())
        }
        try {
            // results[0] is the raw contact insert. Its id is turned into the aggregate contact
            // id, which becomes the cache key.
            val results = context.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            results[0].uri?.run {
                val rawId = ContentUris.parseId(results[0].uri!!)
                logger.i("  -> new raw contact id: $rawId")
                if (rawId != 0L) {
                    // A missing aggregate id becomes -1, which fails the positive check, so
                    // nothing is cached and false is returned. The cached entry carries no photo.
                    val contactId = getContactIdFromRawId(rawId) ?: -1L
                    logger.i("  -> new contact id: $contactId")
                    if (contactId > 0) {
                        c = true
                        cache[contactId] = ContactInfo(
                            id = contactId,
                            starred = starred,
                            name = name,
                            phones = phones
                        )
                        c = true
                    }
                }
            }
        }
        catch (e: Exception) {
            // A failed batch or lookup is logged and leaves c false.
            logger.e("x: ${e.message}")
        }
        logger.i("  -> $c")
        return c
    }

    /**
     * Returns the first raw contact linked to the aggregate id. Returns null when there is none or
     * the query gives no cursor.
     */
    fun getRawContactId(contactId: Long): Long? {
        val rawContactUri = ContactsContract.RawContacts.CONTENT_URI
        val cursor = resolver.query(rawContactUri, arrayOf(ContactsContract.RawContacts._ID),
            "${ContactsContract.RawContacts.CONTACT_ID} = ?", arrayOf(contactId.toString()), null)
        return cursor?.use { if (it.moveToFirst()) it.getLong(it.getColumnIndexOrThrow(
            ContactsContract.RawContacts._ID)) else null }
    }

    /**
     * Returns null when the raw id has no row, the cursor is null or the CONTACT_ID column is
     * absent.
     */
    fun getContactIdFromRawId(rawContactId: Long): Long? {
        val uri = ContactsContract.RawContacts.CONTENT_URI
        val projection = arrayOf(ContactsContract.RawContacts.CONTACT_ID)
        val selection = "${ContactsContract.RawContacts._ID} = ?"
        val selectionArgs = arrayOf(rawContactId.toString())
        resolver.query(uri, projection, selection, selectionArgs, null)?.use {
            if (it.moveToFirst()) {
                val colId = it.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID)
                return if (colId >= 0) it.getLong(colId) else null
            }
        }
        return null
    }

    /**
     * Edits only the first raw contact that getRawContactId finds. Its data rows are rewritten, so
     * other raw contacts in the aggregate keep their own rows.
     */
    fun updateContact(id: Long, contact: ContactInfo): Boolean {
        // rawId goes into every selection and insert as is, so its value decides which rows the
        // batch touches.
        val rawId = getRawContactId(id)
        logger.i("update contact: $contact -> rawId:$rawId")
        val ops = ArrayList<ContentProviderOperation>()
        var c = false
        // update name
        ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data.RAW_CONTACT_ID} = ? AND " +
                    "${ContactsContract.Data.MIMETYPE} = ?", arrayOf(
                rawId.toString(),
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE))
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, contact.name)
            .build().run { ops.add(this) }
        // delete old phones
        ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
            .withSelection("${ContactsContract.Data.RAW_CONTACT_ID} = ? AND " +
                    "${ContactsContract.Data.MIMETYPE} = ?", arrayOf(
                rawId.toString(),
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
            ))
            .build().run { ops.add(this) }
        // add new phones
        for (phone in contact.phones) {
            // The delete comes before these inserts in the batch, so the new phone rows are not
            // removed by it. Every phone is stored as TYPE_CUSTOM with its label, so "Mobile"
            // reads back from the LABEL column rather than from the type.
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                .withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.phone)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phone.label)
                .build().run { ops.add(this) }
        }
        // update star
        ContentProviderOperation.newUpdate(ContactsContract.RawContacts.CONTENT_URI)
            .withSelection("${ContactsContract.RawContacts._ID} = ?", arrayOf(rawId.toString()))
            .withValue(ContactsContract.RawContacts.STARRED, if (contact.starred) 1 else 0)
            .build().run { ops.add(this) }
        // run all ops
        try {
            // applyBatch returns one result per operation, and the list always holds at least
            // three, so a normal return counts as success.
            val results = resolver.applyBatch(ContactsContract.AUTHORITY, ops)
            logger.i(" -> ${results.size}")
            if (results.isNotEmpty()) {
                // The cache entry becomes the passed contact as given, photo fields included,
                // under the aggregate id.
                cache[id] = contact
                c = true
            }
        } catch (e: Exception) {
            logger.e("X: ${e.message}")
        }
        return c
    }

    // удаляет ВСЕ контакты с заданным номером телефона на устройстве
    fun deleteContactByPhone(phone: String): Int {
        // The cleared number is the one sent to PhoneLookup, unlike getContactByPhone, which sends
        // the raw string.
        val clearPhone = phone.clearPhone()
        var count = 0
        logger.i("delete contact by phone: $phone")
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(clearPhone))
        resolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null,
            null, null). apply {
            logger.i("uri: $uri")
            // A null cursor and a cursor with no rows both lead to -1. A return of 0 means matches
            // were found but none was deleted.
            if (this != null && this.moveToFirst()) {
                val colId = this.getColumnIndex(ContactsContract.PhoneLookup._ID)
                do {
                    val contactId = if (colId >= 0) this.getLong(colId) else -1
                    if (contactId > 0) {
                        val contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId)
                        // Deleting through the Contacts uri removes the whole aggregate. The cache
                        // entry is dropped only when the provider reports rows deleted.
                        val deleted = resolver.delete(contactUri, null, null)
                        if (deleted > 0) {
                            logger.i("  id=$contactId -> success")
                            cache.remove(contactId)
                            count++
                        }
                        else {
                            logger.w("  id=$contactId x: failure")
                        }
                    }
                } while (this.moveToNext())
            }
            else {
                logger.i("  x: contacts not found")
                count = -1
            }
            // Closed on every path that gets past the query; the safe call covers a null cursor.
            this?.close()
        }
        return count
    }

    /**
     * Deletes every raw contact linked to the aggregate id, one delete call each.
     */
    fun deleteContactById(id: Long): Boolean {
        logger.i("delete contact by id: $id")
        var c = 0
        val rawContactUri = ContactsContract.RawContacts.CONTENT_URI
        val selection = "${ContactsContract.RawContacts.CONTACT_ID} = ?"
        val selectionArgs = arrayOf(id.toString())
        val cursor: Cursor? = resolver.query(
            rawContactUri,
            arrayOf(ContactsContract.RawContacts._ID),
            selection,
            selectionArgs,
            null
        )
        if (cursor == null) {
            logger.w("x: cursor is null")
            return false
        }
        cursor.use {
            while (it.moveToNext()) {
                val rawContactId = it.getLong(it.getColumnIndexOrThrow(ContactsContract.RawContacts._ID))
                logger.i("-> raw id: $rawContactId")
                val deleteUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendPath(rawContactId.toString())
                    .build()
                logger.i("-> delete uri: $deleteUri")
                // c is overwritten on each pass, so the return value and the cache removal depend
                // on the last raw contact's delete count. Example: deletes of 1 then 0 give false.
                c = resolver.delete(deleteUri, null, null)
            }
        }
        logger.i("-> result: $c")
        if (c > 0) {
            cache.remove(id)
        }
        return (c > 0)
    }

    /**
     * Asks the system to sync the contacts authority at once. The call returns without waiting,
     * and the cache is not reloaded by it.
     */
    fun syncContacts() {
        logger.i("syncContacts")
        val extras = Bundle()
        // Manual and expedited flags ask the system to run the sync now and not wait for its usual
        // schedule.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true)
        // запрос синхронизации контактов (null = все учетные записи)
        ContentResolver.requestSync(null, ContactsContract.AUTHORITY, extras)
    }
}
