/*
 * Holds one call-log entry: its number, type, time, duration and optional reasons, screening app
 * and contact. Integer codes map to Type, and unmatched codes fall back to Unknown. An MD5 hex
 * hash is built from the key fields when the object is created. The entry can also be turned into
 * JSON or into a short log string.
 */
package ru.ixsarix.wearcalls

import java.security.MessageDigest
import java.util.Date
import org.json.JSONObject
import ru.ixsarix.lib.toStringLocal

class CallInfo(
    val number: String,
    val type: Type,
    val date: Date,
    val duration: Int,
    val missedReason: Long = 0,
    val blockReason: Long = 0,
    val screeningApp: String = "",
    val contact: ContactInfo? = null,
) {
    enum class Type(val value: Int) {
        Unknown(-1),
        Incoming(1),
        Outgoing(2),
        Missed(3),
        VoiceMail(4),
        Rejected(5),
        Blocked(6),
        AnsweredExternally(7);

        companion object {
            /**
             * Any code without an entry, e.g. 9, maps to Unknown.
             */
            fun fromInt(value: Int) = Type.entries.firstOrNull { it.value == value } ?: Unknown
        }
    }

    // hex MD5 of the call's key fields
    val hash = with(MessageDigest.getInstance("MD5")) {
        // Contact, reasons and screening app are not hashed. The date part is Date.toString, which
        // depends on the default time zone.
        val b = "$number-$type-$date-$duration".toByteArray()
        // Each of the 16 digest bytes becomes two lowercase hex digits, with negatives as unsigned
        // (-1 gives "ff"), for 32 characters.
        digest(b).joinToString("") { "%02x".format(it) }
    }

    /**
     * Pairs raw values with readable ones: type code and name, epoch-millisecond date and local
     * text.
     */
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("type", type.value)
        json.put("typeS", type.toString())
        json.put("number", number)
        json.put("date", date.time)
        json.put("dateS", date.toStringLocal())
        json.put("duration", duration)
        return json
    }

    override fun toString(): String {
        val builder = StringBuilder(
            "Call($type,$number,${date.toStringLocal()},${duration}s"
        )
        // Zero and empty mean the value is not set, so it is left out of the string.
        if (missedReason != 0L) builder.append(",missed:$missedReason")
        if (blockReason != 0L) builder.append(",block:$blockReason")
        if (screeningApp.isNotEmpty()) builder.append(",screening:$screeningApp")
        builder.append("}")
        return builder.toString()
    }
}
