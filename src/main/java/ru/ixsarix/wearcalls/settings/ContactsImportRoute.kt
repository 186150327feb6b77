package ru.ixsarix.wearcalls.settings

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.util.reflect.typeInfo
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining
import org.json.JSONArray
import org.json.JSONObject
import ru.ixsarix.lib.Platform
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.ContactInfo
import ru.ixsarix.wearcalls.ContactsManager
import kotlin.text.Charsets

suspend fun RoutingContext.importContacts(logger: AppLogger) {
    try {
        val charset = try {
            call.request.contentCharset() ?: Charsets.UTF_8
        } catch (e: BadContentTypeFormatException) {
            throw BadRequestException("Illegal Content-Type format: ${call.request.headers["Content-Type"]}", e)
        }
        val channel = call.receiveNullable<ByteReadChannel>()
            ?: throw CannotTransformContentToTypeException(typeInfo<ByteReadChannel>().kotlinType!!)
        val body = channel.readRemaining().readText(charset)
        val contacts = JSONArray(body)
        var count = 0
        for (i in 0 until contacts.length()) {
            val json = contacts.getJSONObject(i)
            val contact = ContactInfo.fromJson(json)
            if (Platform.isDebug()) logger.i("$json -> $contact")
            if(if(contact.id == 0L) {
                ContactsManager.addContact(contact.name, contact.phones, contact.starred)
            } else {
                ContactsManager.updateContact(contact.id, contact)
            }) count++
        }
        call.respondText("{\"status\": \"saved\"}", ContentType.Application.Json, HttpStatusCode.OK)
    } catch (e: Exception) {
        logger.e("X: ${e.message}")
        call.respondText("{\"error\": ${JSONObject.quote(e.message.toString())}}", ContentType.Application.Json, HttpStatusCode.InternalServerError)
    }
}
