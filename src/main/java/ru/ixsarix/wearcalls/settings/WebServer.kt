/*
 * Builds an embedded Ktor CIO HTTP server that serves a settings web UI from the app's web/
 * assets, along with JSON API routes for contacts, settings, calls and logs. Pages are put
 * together by getHtmlAsset, which fills in the shared style, header and navigation bar. These
 * shared parts are kept in holders created once per server and reused by every request. In debug
 * builds, an interceptor logs each request after its handler has run.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import org.json.JSONObject
import ru.ixsarix.lib.Platform
import ru.ixsarix.wearcalls.AppLogger
import kotlin.jvm.internal.Ref

/**
 * Returns the configured server without starting it, so the caller must start and stop it.
 */
fun createWebServer(
        context: Context,
        port: Int,
        logger: AppLogger
        ): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
    return embeddedServer(CIO, port = port) {
        // Common HTML Assets, loaded once and cached
        val style = Ref.ObjectRef<String>()
        val header = Ref.ObjectRef<String>()
        val navBar = Ref.ObjectRef<String>()

        intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
            // Calling proceed() first lets the handler run, so the response status can be read for
            // the log line.
            proceed()
            val uri = call.request.uri
            // Requests under /api/tail are left out because that endpoint would flood the log.
            if (Platform.isDebug()) {
                // Skip tail logs
                if (!uri.startsWith("/api/tail")) {
                    // The status can be null if no response was set, and the string template then
                    // prints "null".
                    logger.i("${call.request.origin.remoteHost} ${call.request.httpMethod.value} $uri -> ${call.response.status()?.value}")
                }
            }
        }

        routing {
            get("/") {
                var html = getHtmlAsset(style, context, header, navBar, "index.html")
                // Fills the index page's sysinfo placeholder with a fixed version string.
                html = html.replace("<!--#include sysinfo-->", "Version: 1.02.009-W")
                call.respondText(html, ContentType.Text.Html)
            }
            
            get("/style.css") { serveStyleCss(context) }
            get("/favicon.ico") { serveFavicon(context) }
            
            get("/contacts") { serveContactsPage(style, context, header, navBar) }
            get("/contacts.js") { respondContactsScript(context) }
            get("/api/contacts") { respondContactsList(logger) }
            post("/api/contacts") { importContacts(logger) }
            // The {id} path segment is the contact identifier read by deleteContact.
            delete("/api/contacts/{id}") { deleteContact(logger) }
            
            get("/settings") { respondSettingsPage(style, context, header, navBar) }
            get("/settings.js") {
                // Unlike the shared HTML parts, this script is read from assets again on every
                // request.
                val js = context.assets.open("web/settings.js").bufferedReader().use { it.readText() }
                call.respondText(js, ContentType.Text.JavaScript)
            }
            get("/api/settings") { showSettingsJson(logger) }
            post("/api/settings") { saveSettings(logger) }
            
            get("/calls") { showCallsPage(style, context, header, navBar) }
            get("/api/calls") { showCallLogs(logger) }

            get("/logs") { showLogsPage(style, context, header, navBar) }
            get("/api/logs") { serveLogFiles(logger) }
            get("/api/tail") { serveLogTail(logger) }
        }
    }
}

/**
 * An HTML page from the web/ assets, with the header (holding the style) and the navigation bar
 * filled in. The common parts are read once into the given holders and reused.
 */
fun getHtmlAsset(
    style: Ref.ObjectRef<String>,
    context: Context,
    header: Ref.ObjectRef<String>,
    navBar: Ref.ObjectRef<String>,
    name: String,
): String {
    // The style must be loaded before the header, because the header embeds the style text.
    if (style.element == null) style.element = context.assets.open("web/style.css").bufferedReader().use { it.readText() }
    if (header.element == null) {
        header.element = context.assets.open("web/header.html").bufferedReader().use { it.readText() }
            .replace("<!--#include style-->", style.element)
    }
    if (navBar.element == null) navBar.element = context.assets.open("web/nav_bar.html").bufferedReader().use { it.readText() }

    // Only the common parts are cached, so the page body itself is read fresh on each call.
    var html = context.assets.open("web/$name").bufferedReader().use { it.readText() }
    // Every placeholder occurrence is replaced, and a page without the placeholder is returned
    // unchanged.
    html = html.replace("<!--#include header-->", header.element)
    html = html.replace("<!--#include navBar-->", navBar.element)
    return html
}

/**
 * Answers 500 with the exception's message as a JSON error.
 */
suspend fun RoutingContext.respondJsonError(e: Exception) =
    call.respondText("{\"error\": ${JSONObject.quote(e.message.toString())}}", ContentType.Application.Json, HttpStatusCode.InternalServerError)
