package ru.ixsarix.wearcalls.settings

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.cio.CIO
import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.origin
import io.ktor.server.request.httpMethod
import io.ktor.server.request.uri
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import ru.ixsarix.lib.Platform
import ru.ixsarix.wearcalls.AppLogger

fun createWebServer(
        context: Context,
        port: Int,
        logger: AppLogger
        ): EmbeddedServer<CIOApplicationEngine, CIOApplicationEngine.Configuration> {
    return embeddedServer(CIO, port = port) {
        // Common HTML Assets, loaded once and cached
        var style: String? = null
        var header: String? = null
        var navBar: String? = null
        
        fun getHtmlAsset(name: String): String {
            if (style == null) style = context.assets.open("web/style.css").bufferedReader().use { it.readText() }
            if (header == null) {
                header = context.assets.open("web/header.html").bufferedReader().use { it.readText() }
                    .replace("<!--#include style-->", style!!)
            }
            if (navBar == null) navBar = context.assets.open("web/nav_bar.html").bufferedReader().use { it.readText() }
            
            var html = context.assets.open("web/$name").bufferedReader().use { it.readText() }
            html = html.replace("<!--#include header-->", header!!)
            html = html.replace("<!--#include navBar-->", navBar!!)
            return html
        }

        intercept(ApplicationCallPipeline.ApplicationPhase.Call) {
            proceed()
            val uri = call.request.uri
            if (Platform.isDebug()) {
                // Skip tail logs
                if (!uri.startsWith("/api/tail")) {
                    logger.i("${call.request.origin.remoteHost} ${call.request.httpMethod.value} $uri -> ${call.response.status()?.value}")
                }
            }
        }

        routing {
            get("/") {
                var html = getHtmlAsset("index.html")
                html = html.replace("<!--#include sysinfo-->", "Version: 1.02.009-W")
                call.respondText(html, ContentType.Text.Html)
            }
            
            get("/style.css") { styleCssRoute(context) }
            get("/favicon.ico") { faviconRoute(context) }
            
            get("/contacts") { call.respondText(getHtmlAsset("contacts.html"), ContentType.Text.Html) }
            get("/contacts.js") { contactsJsRoute(context) }
            get("/api/contacts") { apiContactsGetRoute(logger) }
            post("/api/contacts") { apiContactsPostRoute(logger) }
            delete("/api/contacts/{id}") { apiContactsDeleteRoute(logger) }
            
            get("/settings") { call.respondText(getHtmlAsset("settings.html"), ContentType.Text.Html) }
            get("/settings.js") {
                val js = context.assets.open("web/settings.js").bufferedReader().use { it.readText() }
                call.respondText(js, ContentType.Text.JavaScript)
            }
            get("/api/settings") { apiSettingsGetRoute(logger) }
            post("/api/settings") { apiSettingsPostRoute(logger) }
            
            get("/calls") { call.respondText(getHtmlAsset("calls.html"), ContentType.Text.Html) }
            get("/api/calls") { apiCallsRoute(logger) }

            get("/logs") { call.respondText(getHtmlAsset("logs.html"), ContentType.Text.Html) }
            get("/api/logs") { apiLogsRoute(logger) }
            get("/api/tail") { apiTailRoute(logger) }
        }
    }
}
