/*
 * Sends the bundled web/favicon.ico asset as an icon response, reading it fully into memory first.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context

import io.ktor.http.ContentType
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.RoutingContext

suspend fun RoutingContext.serveFavicon(androidContext: Context) {
    call.respondBytes(androidContext.assets.open("web/favicon.ico").use { it.readBytes() }, ContentType.Image.XIcon)
}
