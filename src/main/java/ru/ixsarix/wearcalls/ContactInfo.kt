/*
 * Holds one contact with its phone numbers and optional photo, and converts it to and from JSON.
 * toJson always writes id, starred, name and the phone array. It writes type and photo_uri only
 * when they are set, and never writes the bitmap. fromJson requires name and phones, so a missing
 * key makes the org.json getters throw. All other fields fall back to defaults, and phones with
 * empty numbers are dropped.
 */
package ru.ixsarix.wearcalls

import android.graphics.Bitmap
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject

data class ContactInfo(
    val id: Long,
    val starred: Boolean,
    val name: String,
    val phones: List<PhoneItem>,
    val type: String = "",
    val photoUri: Uri? = null,
    val photo: Bitmap? = null,
) {
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("id", id)
        json.put("starred", starred)
        json.put("name", name)
        val jsonPhones = JSONArray()
        phones.forEach {
            val jsonItem = JSONObject()
            jsonItem.put("phone", it.phone)
            jsonItem.put("label", it.label)
            jsonPhones.put(jsonItem)
        }
        json.put("phones", jsonPhones)
        // An empty type is left out; fromJson's optString turns the absent key back into "".
        if (type.isNotEmpty()) {
            json.put("type", type)
        }
        if (photoUri != null) {
            json.put("photo_uri", photoUri.toString())
        }
        return json
    }

    override fun toString(): String {
        val sb = StringBuilder(
            "Contact{$id;${if(starred) "*" else ""}$name;$phones;"
        )
        if(type.isNotEmpty()) {
            sb.append("${type};")
        }
        // The photo contents are kept out of log text, and only a <photo> marker is shown.
        if(photoUri != null || photo != null) {
            sb.append("<photo>;")
        }
        sb.append("}")
        return sb.toString()
    }

    data class PhoneItem(
        val phone: String,
        val label: String = ""
    ) {
        override fun toString(): String {
            val sb = StringBuilder(phone)
            if (label.isNotEmpty()) {
                sb.append(":${label}")
            }
            return sb.toString()
        }
    }

    companion object {
        /**
         * Example: [{"phone":"123","label":"home"},{"phone":""}] yields one item, 123:home; a
         * missing label becomes "".
         */
        fun phonesFromJson(jsonPhones: JSONArray): MutableList<PhoneItem> {
            val phones = mutableListOf<PhoneItem>()
            val n = jsonPhones.length()
            for (i in 0 until n) {
                val jsonPhone = jsonPhones.getJSONObject(i)
                val phone = jsonPhone.getString("phone")
                val label = jsonPhone.optString("label")
                val item = PhoneItem(phone, label)
                if (item.phone.isNotEmpty()) {
                    phones.add(item)
                }
            }
            return phones
        }

        fun fromJson(json: JSONObject): ContactInfo {
            // A missing id reads as 0 and a missing starred reads as false.
            val id = json.optLong("id")
            val starred = json.optBoolean("starred")
            val name = json.getString("name")
            val jsonPhones = json.getJSONArray("phones")
            val phones = phonesFromJson(jsonPhones)
            val type = json.optString("type")
            // A missing or empty photo_uri gives a null Uri, and the bitmap is always null after
            // parsing.
            val uri = json.optString("photo_uri").takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }

            return ContactInfo(
                id, starred, name, phones, type, uri
            )
        }
    }
}
