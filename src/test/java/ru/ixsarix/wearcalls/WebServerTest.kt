package ru.ixsarix.wearcalls

import android.app.Activity
import android.app.role.RoleManager
import android.graphics.Color
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.wearcalls.Device.tap
import ru.ixsarix.wearcalls.presentation.settings.generateQrCode
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WebServerTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /** A browser's request: the status and the body. */
    private fun http(method: String, path: String, body: String? = null): Pair<Int, String> {
        // Each call opens a fresh connection to the fixed port the server is expected on, and
        // nothing is retried, so a server that is not listening makes the request throw.
        val connection = URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // From 400 up, HttpURLConnection throws on inputStream, so the body comes from errorStream
        // instead; that can be null, and an absent body becomes an empty string.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        return connection.responseCode to (stream?.bufferedReader()?.use { it.readText() } ?: "")
    }

    /** The listed contacts' names, a starred one with a "*". */
    private fun names() = JSONArray(http("GET", "/api/contacts").second).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.map { it.getString("name") + if (it.getBoolean("starred")) "*" else "" }
    }

    @Test
    fun servesPagesAndApiWhileTheScreenIsOpen() {
        Device.installProviders()
        Device.grant()
        Device.holdRole(RoleManager.ROLE_DIALER)
        val anna = Device.addContact("Anna Starred", true, listOf("Mobile" to "+79991111111"))
        Device.addCall("+79991111111", CallInfo.Type.Incoming, System.currentTimeMillis() - 60_000, 42)
        Device.startApp()
        // Waits up to 5000 ms until ContactsManager reports at least one contact, so the list
        // checks below do not run against an empty list.
        rule.waitUntil(5000) { ContactsManager.getContacts().isNotEmpty() }
        rule.tap("Settings")
        // Under Robolectric, tapping Settings only records the started intent; launching that
        // intent here creates the activity, and its scenario is kept so the activity can be closed
        // at the end.
        val settings = ActivityScenario.launch<Activity>(shadowOf(Device.app).nextStartedActivity)
        rule.tap("Service")
        rule.tap("WEB server")
        rule.onNodeWithText("Started").assertExists()
        // The QR code of the address: dark modules on a light quiet zone.
        assertEquals(Color.WHITE, generateQrCode("http://127.0.0.1:8080", 256).getPixel(0, 0))

        val index = http("GET", "/").second
        // Each needle is also the assertion message, so a failure names the missing piece: inline
        // styling, the logs link or the version string.
        listOf("<style>", "font-family", "href=\"/logs\"", "Version: 1.02.009-W").forEach { assertTrue(it, it in index) }

        // The white list starts disabled; after a 200 answer to the POST, the app's current
        // settings must hold both the flag and the one number.
        assertEquals(false, JSONObject(http("GET", "/api/settings").second).getBoolean("is_white_list_enabled"))
        assertEquals(200, http("POST", "/api/settings", """{"is_white_list_enabled": true, "white_list": ["79992222222"]}""").first)
        assertEquals(setOf("79992222222"), AppApp.instance.settings.current.whiteList)
        assertTrue(AppApp.instance.settings.current.isWhiteListEnabled)

        assertEquals(listOf("Anna Starred*"), names())
        // Id 0 adds a contact and Anna's id edits her, so names goes from [Anna Starred*] to [Anna
        // Renamed, Boris New*], in that order.
        http("POST", "/api/contacts", """[{"id": 0, "name": "Boris New", "starred": true, "phones": [{"phone": "+79993333333", "label": "Home"}]},
            {"id": $anna, "name": "Anna Renamed", "starred": false, "phones": [{"phone": "+79991111111", "label": "Mobile"}]}]""")
        assertEquals(listOf("Anna Renamed", "Boris New*"), names())
        // Neither contact has a photo, so the JSON must leave the photo_uri key out; a JSON null
        // would still make has return true.
        assertFalse(JSONArray(http("GET", "/api/contacts").second).getJSONObject(0).has("photo_uri"))
        assertEquals(200, http("DELETE", "/api/contacts/$anna").first)
        assertEquals(listOf("Boris New*"), names())
        // A second delete of the same id must give 404 with exactly this JSON text.
        assertEquals(404 to """{"error": "Contact not found"}""", http("DELETE", "/api/contacts/$anna"))

        // The only call is the incoming one added a minute before start, so it is first and is
        // identified by its number.
        assertEquals("+79991111111", JSONArray(http("GET", "/api/calls").second).getJSONObject(0).getString("number"))

        assertTrue("wearcalls.log" in http("GET", "/api/logs").second)
        // The log content is served by file name through f, and the Settings screen's creation
        // must already be logged there.
        assertTrue("Settings/i: create" in http("GET", "/api/logs?f=wearcalls.log").second)
        // A relative path out of the log folder must be refused with 404.
        assertEquals(404, http("GET", "/api/logs?f=../shared_prefs").first)

        // Closing Settings and letting the looper settle must stop the server, so a request fails
        // to connect instead of returning a status.
        settings.onActivity { it.onBackPressed() }
        rule.waitForIdle()
        assertTrue(runCatching { http("GET", "/") }.exceptionOrNull() is ConnectException)
    }
}
