/*
 * Ktor handler that serves the calls.html asset as HTML, built by getHtmlAsset together with the
 * style, header and navBar references passed in.
 */
package ru.ixsarix.wearcalls.settings

import android.content.Context

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import kotlin.jvm.internal.Ref

suspend fun RoutingContext.showCallsPage(style: Ref.ObjectRef<String>,context: Context, header: Ref.ObjectRef<String>, navBar: Ref.ObjectRef<String>) {
    val html = getHtmlAsset(style,context, header, navBar, "calls.html")
    call.respondText(html, ContentType.Text.Html)
}
