package ru.ixsarix.wearcalls.settings

import android.content.Context

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Serves the contacts.html asset through getHtmlAsset, together with the given style, header and
 * navigation bar strings.
 */
suspend fun RoutingContext.serveContactsPage(style: String, androidContext: Context, header: String, navBar: String) {
    call.respondText(
            getHtmlAsset(style, androidContext, header, navBar, "contacts.html"),
            ContentType.Text.Html,
        )
}
