/*
 * Answers log requests from the logger's log directory. With no "f" query parameter it returns the
 * directory's file names as a JSON array; otherwise it sends the named file as a download. A
 * missing logger directory gives 500, an empty or unreadable directory gives 204, and a missing
 * file or one outside the directory gives 404.
 */
package ru.ixsarix.wearcalls.settings

import io.ktor.http.ContentDisposition
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import java.io.File

import org.json.JSONArray

import ru.ixsarix.wearcalls.AppLogger

suspend fun RoutingContext.serveLogFiles(appLogger: AppLogger) {
    val logDir = appLogger.logger?.logDir
    if (logDir == null) {
        call.respond(HttpStatusCode.InternalServerError)
        return
    }

    val fileName = call.request.queryParameters["f"]
    if (fileName == null) {
        val listing = logDir.list()
        if (listing == null || listing.isEmpty())
            call.respond(HttpStatusCode.NoContent)
        else {
            // sort archives after live logs
            val sorted = listing
                .sortedWith(compareBy<String> { if (it.endsWith(".zip")) 1 else 0 }.thenBy { it })
            val json = JSONArray()
            sorted.forEach { json.put(it) }
            call.respondText(json.toString(), ContentType.Application.Json)
        }
    } else {
        val file = File(logDir, fileName)
        // only files inside the log directory may be served
        val insideLogDir = file.canonicalPath.startsWith(logDir.canonicalPath + File.separator)
        if (insideLogDir && file.exists()) {
            // The attachment is named with the bare file name, not the requested path.
            call.response.header(
                HttpHeaders.ContentDisposition,
                ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName,
                    file.name).toString()
            )
            call.respondFile(file)
        } else {
            call.respond(HttpStatusCode.NotFound)
        }
    }
}
