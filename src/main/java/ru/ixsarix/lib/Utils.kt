package ru.ixsarix.lib

import org.json.JSONArray
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

fun toStringFmt(time: ZonedDateTime, pattern: String): String =
    time.format(DateTimeFormatter.ofPattern(pattern, Locale.getDefault()))

/**
 * Date and time in the default time zone, in the form the logger writes.
 */
fun Date.toStringLocal(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(this)

/**
 * For example 65000 gives "01:05" and 3725000 gives "1:02:05".
 */
fun duration2string(milliseconds: Long): String {
    val seconds = milliseconds / 1000
    val h = seconds / 3600
    val m = seconds / 60 % 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
    else String.format(Locale.ROOT, "%02d:%02d", m, s)
}

/**
 * Keeps the digits only, so "+7 (999) 123-45-67" and "79991234567" compare equal.
 */
fun String.clearPhone(): String = filter { it.isDigit() }

@JvmName("clearPhoneOf")
fun clearPhone(phone: String): String = phone.clearPhone()

fun JSONArray.toStringSet(): Set<String> = (0 until length()).map { getString(it) }.toSet()
