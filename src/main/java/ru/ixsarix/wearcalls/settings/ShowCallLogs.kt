/*
 * Ktor handler that calls CallLogManager.getCalls, then returns the shared calls list as a JSON
 * array of each entry's toJson.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import org.json.JSONArray

import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.CallLogManager

suspend fun RoutingContext.showCallLogs(logger: AppLogger){
    try {
        val arrayJson = JSONArray()
        // Must run before the loop, which reads CallLogManager.calls rather than any value
        // returned here.
        CallLogManager.getCalls("web", CallLogManager.getUpdateAge())
        for(c in CallLogManager.calls){
            arrayJson.put(c.toJson())
        }
        call.respondText(arrayJson.toString(), ContentType.Application.Json)
    } catch (e: Exception) {
        logger.e( "x: "+e.message.toString())
        respondJsonError(e)
    }
}
