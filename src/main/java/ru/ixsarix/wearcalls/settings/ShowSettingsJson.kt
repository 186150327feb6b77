/*
 * Ktor handler that returns the shared app settings, serialized by toJson, as JSON.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger

suspend fun RoutingContext.showSettingsJson(logger: AppLogger){
    try {
        call.respondText(AppApp.instance.settings.toJson().toString(), ContentType.Application.Json)
    } catch (e: Exception) {
        // Failures are only logged; no response is sent from here.
        logger.e( "x: "+e.message.toString())
    }
}
