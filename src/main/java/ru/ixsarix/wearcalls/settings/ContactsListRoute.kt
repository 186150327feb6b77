/*
 * Returns every contact from ContactsManager as one JSON array, sorted by name and serialized with
 * toJson.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import org.json.JSONArray
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.ContactsManager

suspend fun RoutingContext.respondContactsList(logger: AppLogger) {
    try {
        val contacts = JSONArray()
        ContactsManager.getContacts()
            .sortedBy { it.name }
            .forEach { contacts.put(it.toJson()) }
        call.respondText(contacts.toString(), ContentType.Application.Json)
    } catch(ex: Exception) {
        logger.e("x: ${ex.message}")
        // A failure while reading or serializing is logged, then answered with a 500 status.
        call.respond(HttpStatusCode.InternalServerError, null)
    }
}
