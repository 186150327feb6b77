/*
 * Returns the logger's tail lines joined by newlines as plain text, or empty text when none exist.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import ru.ixsarix.wearcalls.AppLogger

suspend fun RoutingContext.serveLogTail(appLogger: AppLogger) {
    call.respondText(appLogger.logger?.tail?.joinToString("\n") ?: "", ContentType.Text.Plain)
}
