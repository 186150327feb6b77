/*
 * Serves the bundled web/contacts.js asset as JavaScript, reading the whole file into memory on
 * each request.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.respondContactsScript(context: Context) {
    val script = context.assets.open("web/contacts.js")
        .bufferedReader().use { it.readText() }
    call.respondText(script, ContentType.Text.JavaScript)
}
