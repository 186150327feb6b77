/*
 * Reads the bundled web/style.css asset into a string, closing the reader, and serves it as CSS.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.serveStyleCss(androidContext: Context) {
    val css = androidContext.assets.open("web/style.css").bufferedReader().use {it.readText()}
    call.respondText(css, ContentType.Text.CSS)
}
