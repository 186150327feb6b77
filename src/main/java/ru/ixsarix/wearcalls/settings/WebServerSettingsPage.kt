/*
 * Answers a Ktor route with the settings page as HTML, built from the settings.html asset and the
 * shared style, header and navBar holders.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import kotlin.jvm.internal.Ref

suspend fun RoutingContext.respondSettingsPage(style: Ref.ObjectRef<String>, context: Context, header: Ref.ObjectRef<String>, navBar: Ref.ObjectRef<String>) {
    // The Ref holders are passed on as holders, not as their current strings.
    call.respondText(
        getHtmlAsset(style, context, header, navBar, "settings.html"),
        ContentType.Text.Html)
}
