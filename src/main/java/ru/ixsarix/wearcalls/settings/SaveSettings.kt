/*
 * Ktor handler that parses the request body as a JSON object, applies it to the shared app
 * settings, and answers with a JSON saved status.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import org.json.JSONObject

import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger

suspend fun RoutingContext.saveSettings(logger: AppLogger){
    try {
        val text = call.receiveText()
        // Malformed JSON throws here, so the settings stay untouched and the catch reports the
        // error.
        val json = JSONObject(text)
        val settings = AppApp.instance.settings
        settings.updateSettings { settings.fromJson(json) }
        call.respondText("""{"status": "saved"}""", ContentType.Application.Json, HttpStatusCode.OK)
    } catch (e: Exception) {
        logger.e("X: "+ e.message.toString())
        respondJsonError(e)
    }
}
