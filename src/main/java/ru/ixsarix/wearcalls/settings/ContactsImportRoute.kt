/*
 * Reads the request body as a JSON array of contacts and saves each entry through ContactsManager.
 * Any exception from parsing or saving is logged, and respondJsonError sends the reply.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import org.json.JSONArray
import ru.ixsarix.lib.Platform
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.ContactInfo
import ru.ixsarix.wearcalls.ContactsManager

suspend fun RoutingContext.importContacts(logger: AppLogger) {
    try {
        val body = call.receiveText()
        // A body that is not a JSON array makes JSONArray throw, which the catch below handles.
        val contacts = JSONArray(body)
        var count = 0
        for (i in 0 until contacts.length()) {
            val json = contacts.getJSONObject(i)
            val contact = ContactInfo.fromJson(json)
            // The raw JSON and the parsed contact are logged only in debug builds.
            if (Platform.isDebug()) logger.i("$json -> $contact")
            // An id of 0 marks a new contact. For example, [{"id":0,...},{"id":7,...}] adds the
            // first entry and updates contact 7. Each true result raises count.
            if(if(contact.id == 0L) {
                ContactsManager.addContact(contact.name, contact.phones, contact.starred)
            } else {
                ContactsManager.updateContact(contact.id, contact)
            }) count++
        }
        call.respondText("{\"status\": \"saved\"}", ContentType.Application.Json, HttpStatusCode.OK)
    } catch (e: Exception) {
        logger.e("X: ${e.message}")
        respondJsonError(e)
    }
}
