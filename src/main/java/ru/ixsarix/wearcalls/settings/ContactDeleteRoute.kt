/*
 * Handles a request to remove one contact, taking its numeric id from the path parameters and
 * answering with a small JSON body whose status code reflects the outcome.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.ContactsManager

suspend fun RoutingContext.deleteContact(logger: AppLogger) {
    // A missing id and a non-numeric one such as "abc" both become null here, so both get the 400
    // reply below.
    val id = call.parameters["id"]?.toLongOrNull()
    logger.i("delete: $id")
    if (id == null) {
        call.respondText("""{"error": "Id not specified"}""",
            ContentType.Application.Json, HttpStatusCode.BadRequest)
        return
    }

    // A false result from ContactsManager is answered with 404.
    if (ContactsManager.deleteContactById(id)) {
        call.respondText("""{"status": "deleted"}""", ContentType.Application.Json)
    } else {
        call.respondText("""{"error": "Contact not found"}""",
            ContentType.Application.Json, HttpStatusCode.NotFound)
    }
}
