package ru.ixsarix.wearcalls

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.provider.CallLog
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.CallLogProviderStub
import stubs.ContactsProviderStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/**
 * The device's part that the launcher and the tests share: the permissions a user grants, the
 * roles, the system's contacts and call-log providers (the stand-ins in stubs/) with their data,
 * and the system's answers to the app's permission and role requests.
 */
object Device {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    fun grant(permissions: List<String> = AppConst.getAllPermissions()) =
        shadowOf(app).grantPermissions(*permissions.toTypedArray())

    fun holdRole(role: String) =
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(role)

    /** The watch's own line and the paired phone's line, as telecom lists them. */
    val watchAccount = PhoneAccountHandle(ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "esim")
    val phoneAccount = PhoneAccountHandle(ComponentName("com.android.bluetooth", "com.android.bluetooth.hfpclient.HfpClientConnectionService"), "paired")

    /** The phone accounts, and a ringtone that plays. */
    fun setUpPhone() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(30_000, 0) }
        val telecom = app.getSystemService(TelecomManager::class.java)
        for ((handle, label) in listOf(watchAccount to "eSIM", phoneAccount to "Phone")) {
            telecom.registerPhoneAccount(PhoneAccount.builder(handle, label).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build())
            shadowOf(telecom).enablePhoneAccount(handle, true)
        }
    }

    fun installProviders() {
        Robolectric.setupContentProvider(ContactsProviderStub::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(CallLogProviderStub::class.java, CallLog.AUTHORITY)
    }

    /** A contact as a contacts app writes it: a raw contact, its name, its phones (label to number). */
    fun addContact(name: String, starred: Boolean, phones: List<Pair<String, String>>, photo: Boolean = false): Long {
        val resolver = app.contentResolver
        val raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI,
            ContentValues().apply { put(ContactsContract.RawContacts.STARRED, if (starred) 1 else 0) })!!
        val rawId = raw.lastPathSegment!!.toLong()
        fun data(mime: String, values: ContentValues.() -> Unit) = resolver.insert(ContactsContract.Data.CONTENT_URI,
            ContentValues().apply { put(ContactsContract.Data.RAW_CONTACT_ID, rawId); put(ContactsContract.Data.MIMETYPE, mime); values() })
        data(StructuredName.CONTENT_ITEM_TYPE) { put(StructuredName.DISPLAY_NAME, name) }
        for ((label, number) in phones) data(Phone.CONTENT_ITEM_TYPE) {
            put(Phone.NUMBER, number); put(Phone.TYPE, Phone.TYPE_CUSTOM); put(Phone.LABEL, label)
        }
        if (photo) data(Photo.CONTENT_ITEM_TYPE) {
            val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3060C0.toInt()) }
            put(Photo.PHOTO, ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        }
        resolver.query(ContactsContract.RawContacts.CONTENT_URI, arrayOf(ContactsContract.RawContacts.CONTACT_ID),
            "${ContactsContract.RawContacts._ID} = ?", arrayOf(rawId.toString()), null)!!.use {
            it.moveToFirst()
            return it.getLong(0)
        }
    }

    /** A call as the telephony system logs it. */
    fun addCall(number: String, type: CallInfo.Type, date: Long, duration: Int) {
        app.contentResolver.insert(CallLog.Calls.CONTENT_URI, ContentValues().apply {
            put(CallLog.Calls.NUMBER, number)
            put(CallLog.Calls.TYPE, type.value)
            put(CallLog.Calls.DATE, date)
            put(CallLog.Calls.DURATION, duration)
        })
    }

    /** Fills the providers from a file in the format the README gives. */
    fun load(file: File) {
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val f = line.split('|').map { it.trim() }
            when (f[0]) {
                "contact" -> f.drop(3).partition { it == "photo" }.let { (photo, phones) ->
                    addContact(f[1], f[2] == "*", phones.map { it.substringBefore(':') to it.substringAfter(':') }, photo.isNotEmpty())
                }
                "call" -> addCall(f[1], CallInfo.Type.valueOf(f[2]),
                    LocalDateTime.parse(f[3]).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), f[4].toInt())
                else -> error("unknown line: $line")
            }
        }
    }

    /**
     * The system's answers to what the activity asked for: a role request is granted (the user
     * accepts the dialog) and a permission request is granted, as the user would. Returns the
     * requests answered.
     */
    private var answered: Any? = null

    fun answerRequests(activity: Activity): List<Intent> {
        val shadow = shadowOf(activity)
        val requests = mutableListOf<Intent>()
        while (true) {
            val request = shadow.nextStartedActivityForResult ?: break
            val role = request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME)
            if (request.intent.action == RoleManager.ACTION_REQUEST_ROLE && role != null) {
                holdRole(role)
                shadow.receiveResult(request.intent, Activity.RESULT_OK, null)
            }
            if (role != null || request.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS) requests += request.intent
        }
        val permissions = shadow.lastRequestedPermission ?: return requests
        if (permissions === answered) return requests
        answered = permissions
        grant(permissions.requestedPermissions.toList())
        activity.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions,
            IntArray(permissions.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        return requests
    }

    /** A finger on the first node that shows the text or carries the description, scrolled to if need be. */
    fun ComposeTestRule.tap(label: String) {
        val shown = hasText(label) or hasContentDescription(label)
        if (onAllNodes(shown).fetchSemanticsNodes().isEmpty()) {
            onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(shown)
        }
        val clickable = shown and hasClickAction()
        val matcher = if (onAllNodes(clickable).fetchSemanticsNodes().isEmpty()) shown else clickable
        onAllNodes(matcher).onFirst().performClick()
        waitForIdle()
    }

    /** The app as its launcher icon starts it. */
    fun startApp(): ActivityScenario<Activity> =
        ActivityScenario.launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
}
