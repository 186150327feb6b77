package ru.ixsarix.wearcalls.settings

import android.content.Context

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import kotlin.jvm.internal.Ref

/**
 * Serves the contacts.html asset through getHtmlAsset, together with the given style, header and
 * navigation bar holders.
 */
suspend fun RoutingContext.serveContactsPage(style: Ref.ObjectRef<String>, androidContext: Context, header: Ref.ObjectRef<String>, navBar: Ref.ObjectRef<String>) {
    call.respondText(
            getHtmlAsset(style, androidContext, header, navBar, "contacts.html"),
            ContentType.Text.Html,
        )
}
