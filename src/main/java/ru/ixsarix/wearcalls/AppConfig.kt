/*
 * Keeps the app's settings in the default SharedPreferences and gives each one a typed property
 * backed by a PrefValue wrapper, which caches the value after its first read. Reads go through
 * PrefValue.getValue. It falls back to the default when a key is absent, and it rewrites a value
 * stored under the wrong type when its string form can be parsed. The values array lists the
 * wrappers that can be reached by key. getValue, putValue, getValues and putValues exchange them
 * as strings, while save and load move them to and from an XML file. After load writes to the
 * preferences, it clears every listed cache so that later reads see the imported data.
 */
package ru.ixsarix.wearcalls

import android.content.SharedPreferences
import android.util.Xml
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import org.xmlpull.v1.XmlPullParser
import ru.ixsarix.lib.Platform
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.lang.reflect.Type

/**
 * One instance owns the preferences handle and the wrappers, and each wrapper keeps a reference
 * back to it to reach prefs and log.
 */
class AppConfig {

    companion object {
        /**
         * PREF_IS_WATCH is used only as a map key in getValues and has no wrapper, so putValue and
         * putValues report it as not found.
         */
        private const val PREF_IS_WATCH = "is_watch"

        private const val PREF_FIRST_LAUNCH = "first_launch"
        private const val PREF_POLICY_CONFIRMED = "policy_confirmed"
        private const val PREF_LAST_LOG_ROTATED = "last_log_rotated"
        private const val PREF_ENABLE_WHITE_LIST = "enable_white_list"
        private const val PREF_WHITE_LIST = "white_list"
        private const val PREF_ENABLE_AUTO_ANSWER = "enable_auto_answer"
        private const val PREF_AUTO_ANSWER_LIST = "auto_answer_list"
    }

    /**
     * Created on first use, so constructing AppConfig does not build a logger.
     */
    private val log: AppLogger by lazy { AppLogger("Config") }

    /**
     * This flag lives in memory only and is never written to the preferences; getValues reports it
     * under PREF_IS_WATCH.
     */
    @Suppress("UNUSED")
    var isWatch: Boolean = false

    /**
     * Reads as true until false is stored under first_launch.
     */
    private val _isFirstLaunch = BoolValue(this, PREF_FIRST_LAUNCH, true)
    var isFirstLaunch: Boolean
        get() = _isFirstLaunch.value
        set(v) {
            _isFirstLaunch.value = v
        }

    private val _isPolicyConfirmed = BoolValue(this, PREF_POLICY_CONFIRMED, false)
    var isPolicyConfirmed: Boolean
        get() = _isPolicyConfirmed.value
        set(v) {
            _isPolicyConfirmed.value = v
        }

    /**
     * Not listed in values, so clearCache never resets its cache, and getValue(key), putValue,
     * getValues, putValues and save do not see it.
     */
    private val _lastLogRotated = LongValue(this, PREF_LAST_LOG_ROTATED)
    var lastLogRotated: Long
        get() = _lastLogRotated.value
        set(v) {
            _lastLogRotated.value = v
        }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    private val _isWhiteList = BoolValue(this, PREF_ENABLE_WHITE_LIST, false)
    /**
     * Compose snapshot state, so UI that reads it recomposes when updateWhiteList changes it; it
     * starts false and is neither read from nor written to the preferences here.
     */
    var isWhiteList by mutableStateOf(false)

    fun updateWhiteList(v: Boolean) {
        isWhiteList = v
    }

    /**
     * Persisted switch under enable_white_list; isWhiteList above is separate in-memory state and
     * does not follow it.
     */
    private val _enableWhiteList = BoolValue(this, PREF_ENABLE_WHITE_LIST, false)
    var enableWhiteList
        get() = _enableWhiteList.value
        set(v) {
            _enableWhiteList.value = v
        }

    /**
     * Empty by default, and save leaves it out of the file while it is empty.
     */
    private val _whiteList = StrValue(this, PREF_WHITE_LIST, "")
    var whiteList
        get() = _whiteList.value
        set(v) {
            _whiteList.value = v
        }

    private val _autoAnswerCalls = BoolValue(this, PREF_ENABLE_AUTO_ANSWER, false)
    var autoAnswerCalls
        get() = _autoAnswerCalls.value
        set(v) {
            _autoAnswerCalls.value = v
        }

    private val _autoAnswerList = StrValue(this, PREF_AUTO_ANSWER_LIST, "")
    var autoAnswerList
        get() = _autoAnswerList.value
        set(v) {
            _autoAnswerList.value = v
        }


    // ////////////////////////////////////////////////////////////////////////////////////////////

    fun clearCache() {
        log.i("clear cache")
        // Drops every listed wrapper's cached value so the next read goes back to the preferences;
        // load calls this after applying imported values.
        values.forEach { it.clean() }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    fun getValue(key: String): String {
        // An unknown key gives the string "null", because toString on a null Any? returns that
        // text rather than failing.
        val value = values.find { it.key == key }
        return value?.getValue().toString()
    }

    fun putValue(key: String, v: String): Boolean {
        val value = values.find { it.key == key }
        if (value == null) {
            log.e("  x: [${key}] not found")
            return false
        }
        // The editor is applied in finally, so it is committed even if putValue throws; the method
        // returns true for any found key, including one whose wrapper type is unsupported.
        val ed = prefs.edit()
        try {
            value.putValue(ed, v)
        } finally {
            ed.apply()
        }
        return true
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////

    fun getValues(): Map<String, String> {
        // Builds a string snapshot of every listed wrapper plus isWatch, and reading each value
        // also fills its cache.
        val map = mutableMapOf<String, String>()
        map[PREF_IS_WATCH] = isWatch.toString()
        values.forEach {
            map[it.key] = it.getValue().toString()
        }
        return map
    }

    fun putValues(data: Map<String, String>) {
        log.i("set values [${data.size}]")
        // One editor collects all entries and is applied once at the end, so the batch lands in a
        // single write; unknown keys are logged and skipped rather than stopping the batch.
        val ed = prefs.edit()
        try {
            for ((key, v) in data) {
                val value = values.find { it.key == key }
                if (value == null) {
                    log.e("  x: [${key}] not found")
                    continue
                }
                value.putValue(ed, v)
            }
        } finally {
            ed.apply()
        }
    }

    /**
     * FileOutputStream truncates f first, and any exception is only logged, so a failed write can
     * leave a partial or empty file.
     */
    fun save(f: File) {
        log.i("save settings -> ${f.path}")
        try {
            val xml = Xml.newSerializer()
            FileOutputStream(f).use { stream ->
                xml.setOutput(stream, "UTF-8")
                xml.startDocument(null, true)
                // Indentation adds whitespace text between tags, which load's outer loop skips
                // because it acts only on start tags.
                xml.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true)
                xml.startTag(null, "map")
                values.forEach { value ->
                    val key = value.key
                    // The tag is the simple class name of the boxed default, such as Boolean,
                    // Integer, Long, Float or String. load lowercases it, which is why it matches
                    // "integer" rather than "int".
                    val typeName = value.getTypeName()
                    val v = value.getValue().toString()
                    log.i("  $key = $v : $typeName")
                    // Empty values, such as an unset whiteList, are left out, so loading the file
                    // keeps whatever that key already holds.
                    if (v.isNotEmpty()) {
                        xml.startTag(null, typeName)
                        xml.attribute(null, "name", key)
                        xml.text(v)
                        xml.endTag(null, typeName)
                    }
                }
                xml.endTag(null, "map")
                xml.endDocument()
                xml.flush()
            }
        } catch (e: Exception) {
            log.e("write error: $e")
        }
    }

    /**
     * Returns how many typed entries were put into the editor, or 0 when reading or parsing
     * throws.
     */
    fun load(f: File): Int {
        log.i("load settings: $f")
        var updated = 0
        try {
            // All entries go into one editor that is applied only after the whole file has parsed.
            FileInputStream(f).use { stream -> prefs.edit().run {
                val xml = Xml.newPullParser()
                xml.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false)
                // A null encoding lets the parser detect it from the XML declaration that save
                // writes.
                xml.setInput(stream, null)
                // nextTag moves to the root element, and require throws unless that element is
                // map, which sends control to the catch with 0 updates.
                xml.nextTag()
                xml.require(XmlPullParser.START_TAG, null, "map")
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType != XmlPullParser.START_TAG)
                        continue
                    // Entry tags are matched case-insensitively by type. The key comes from the
                    // name attribute and is written to the preferences even if no wrapper lists
                    // it.
                    val type = xml.name.lowercase()
                    val key = xml.getAttributeValue(null, "name")
                    // Reads forward to the entry's text. An empty element reaches END_TAG first
                    // and is skipped without being counted, and only the first TEXT event is used.
                    while (true) {
                        val event = xml.next()
                        if (event == XmlPullParser.END_DOCUMENT || event == XmlPullParser.END_TAG) {
                            break
                        }
                        if (event == XmlPullParser.TEXT) {
                            val v = xml.text
                            log.i("  $key = $v : $type")
                            when (type) {
                                "string" -> {
                                    updated += 1
                                    putString(key, v)
                                }

                                "long" -> {
                                    updated += 1
                                    // Unparsable numbers and booleans are stored as 0, 0f or false
                                    // rather than rejected; for example, a Long entry with text
                                    // abc stores 0 and still counts.
                                    putLong(key, v.toLongOrNull() ?: 0L)
                                }

                                "boolean" -> {
                                    updated += 1
                                    putBoolean(key, v.toBooleanStrictOrNull() ?: false)
                                }

                                "float" -> {
                                    updated += 1
                                    putFloat(key, v.toFloatOrNull() ?: 0f)
                                }

                                "integer" -> {
                                    updated += 1
                                    putInt(key, v.toIntOrNull() ?: 0)
                                }

                                else -> {
                                    // Unknown types put nothing and are not counted.
                                    log.e("  x: unsupported type [$type]")
                                }
                            }
                            break
                        }
                    }
                }
                // With nothing counted, the editor is dropped unapplied. Otherwise the caches are
                // cleared after apply so the wrappers reread the imported values.
                if (updated > 0) {
                    log.i("apply $updated updates")
                    apply()
                    clearCache()
                }
            } }
        } catch (e: Exception) {
            log.e("  x: ${e.message}")
            // A parse error stops before apply(), so nothing was stored.
            updated = 0
        }
        return updated
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    private val prefs: SharedPreferences by lazy {
        // Lazy, so AppApp.instance is read only on first access; the wrappers are built before
        // this and touch prefs only when they are read or written.
        PreferenceManager.getDefaultSharedPreferences(AppApp.instance)
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////

    @Suppress("UNUSED")
    open class PrefValue(
        private val instance: AppConfig,
        val key: String,
        private val def: Any
    ) {

        /**
         * Cached value; null means not yet read, and getValue fills it from the preferences.
         */
        private var _value: Any? = null

        fun clean() {
            _value = null
        }

        /**
         * The runtime class of the default, used only in log messages.
         */
        val type: Type
            get() = def.javaClass

        fun getTypeName(): String {
            return def.javaClass.simpleName
        }

        /**
         * Returns the cached value when there is one. Otherwise it reads the key with the typed
         * getter chosen by the default's class, while text collects a trace that the finally block
         * logs.
         */
        internal fun getValue(): Any? {
            _value?.let { return it }
            var text = "getValue($key)"
            var result: Any? = null
            try {
                // An absent key yields the default and caches it, so nothing is written to the
                // preferences.
                if (!instance.prefs.contains(key)) {
                    text += " -> [default] $def"
                    result = def
                    _value = result
                    return result
                }
                // A typed getter throws when the key was stored under another type; result then
                // stays null and the restore branch runs.
                result = try {
                    when (def) {
                        is Int -> instance.prefs.getInt(key, def)
                        is Long -> instance.prefs.getLong(key, def)
                        is Float -> instance.prefs.getFloat(key, def)
                        is String -> instance.prefs.getString(key, def)
                        is Boolean -> instance.prefs.getBoolean(key, def)
                        else -> {
                            text += "x: unsupported type [$type]"
                            def
                        }
                    }
                } catch (e: Exception) {
                    text += " X: ${e.message}"
                    null
                }
                text += " -> $result"
                if (result == null) {
                    // stored with another type: try to restore it from its string form
                    val old = instance.prefs.getString(key, "") ?: ""
                    // With no string form, the default is returned without being cached, so the
                    // next call tries the preferences again.
                    if (old.isEmpty()) {
                        return def
                    }
                    // For example, a Boolean key stored as the string "true" fails getBoolean and
                    // parses here to true. The finally block then rewrites it as a real boolean
                    // through setValue, so later reads take the typed path. A string that does not
                    // parse falls back to the default, which is written in the same way.
                    result = try {
                        text += " -> restore from \"${old}\""
                        when (def) {
                            is Boolean -> {
                                old.toBooleanStrictOrNull() ?: def
                            }

                            is Int -> {
                                old.toIntOrNull() ?: def
                            }

                            is Long -> {
                                old.toLongOrNull() ?: def
                            }

                            is Float -> {
                                old.toFloatOrNull() ?: def
                            }

                            is String -> {
                                old
                            }

                            else -> def
                        }
                    } catch (e: Exception) {
                        text += " X: ${e.message}"
                        def
                    }
                    text += " -> $result"
                } else {
                    _value = result
                }
            } finally {
                // Traces containing "X:" are logged as errors and those containing "x:" as
                // warnings; the rest are logged only when Platform.isDebug() is true.
                if (text.contains("X:")) {
                    instance.log.e(text)
                } else if (text.contains("x:")) {
                    instance.log.w(text)
                } else if (Platform.isDebug()) {
                    instance.log.i(text)
                }
                // This runs only after a restore, since every other path has already cached
                // result; setValue stores the restored value back under the proper type.
                if (result != null && result != _value) {
                    setValue(result)
                }
            }
            return result
        }

        /**
         * Caches v first, then writes it in its own editor, which the KTX edit helper applies
         * asynchronously by default. An equal cached value returns early, so assigning the same
         * value does not touch the preferences.
         */
        internal fun setValue(v: Any) {
            if (v == _value) {
                return
            }
            if (Platform.isDebug())
                instance.log.i("setValue($key -> $v: ${v.javaClass.simpleName})")
            _value = v
            when (v) {
                is Boolean -> instance.prefs.edit {
                    putBoolean(key, v)
                }

                is Int -> instance.prefs.edit {
                    putInt(key, v)
                }

                is Long -> instance.prefs.edit {
                    putLong(key, v)
                }

                is Float -> instance.prefs.edit {
                    putFloat(key, v)
                }

                is String -> instance.prefs.edit {
                    putString(key, v)
                }

                else -> {
                    // An unsupported type is still cached in _value but is never stored.
                    instance.log.w("x: setValue($key,$v): unsupported type [$type]")
                }
            }
        }

        /**
         * Parses v by the default's type into the caller's editor without applying it; the caller
         * applies it. Unparsable input falls back to the default, so
         * putValue("enable_auto_answer", "yes") stores false.
         */
        internal fun putValue(ed: SharedPreferences.Editor, v: String) {
            val r = when (def) {
                is Boolean -> {
                    val b = v.toBooleanStrictOrNull() ?: def
                    ed.apply {
                        putBoolean(key, b)
                    }
                    b
                }

                is Int -> {
                    val n = v.toIntOrNull() ?: def
                    ed.apply {
                        putInt(key, n)
                    }
                    n
                }

                is Long -> {
                    val n = v.toLongOrNull() ?: def
                    ed.apply {
                        putLong(key, n)
                    }
                    n
                }

                is Float -> {
                    val n = v.toFloatOrNull() ?: def
                    ed.apply {
                        putFloat(key, n)
                    }
                    n
                }

                is String -> {
                    ed.apply {
                        putString(key, v)
                    }
                    v
                }

                else -> {
                    instance.log.w("x: setValue($key,$v): unsupported type [$type]")
                    null
                }
            }
            // The cache takes the parsed value at once, even though the caller applies the editor
            // later.
            if (r != null && r != _value) {
                if (Platform.isDebug())
                    instance.log.i("setValue($key) ${_value} -> (${v}:String -> ${r}:${r.javaClass.simpleName})")
                _value = r
            }
        }
    }

    /**
     * These are the keys reachable by name and the caches that clearCache resets. The array must
     * stay below the wrapper fields, because property initializers run in textual order and an
     * earlier declaration would capture nulls.
     */
    private val values: Array<PrefValue> = arrayOf(
        _isFirstLaunch, _isPolicyConfirmed, _enableWhiteList, _whiteList,
        _autoAnswerCalls, _autoAnswerList
    )

/**
 * In each typed wrapper, the property casts getValue's result to the default's type and writes
 * through setValue, which caches and persists in one step.
 */
@Suppress("UNUSED")
    class FloatValue(instance: AppConfig, key: String, def: Float = 0f) :
        PrefValue(instance, key, def) {
        var value: Float
            get() = getValue() as Float
            set(v) {
                setValue(v)
            }
    }

@Suppress("UNUSED")
    class IntValue(instance: AppConfig, key: String, def: Int = 0) :
        PrefValue(instance, key, def) {
        var value: Int
            get() = getValue() as Int
            set(v) {
                setValue(v)
            }
    }

@Suppress("UNUSED")
    class LongValue(instance: AppConfig, key: String, def: Long = 0L) :
        PrefValue(instance, key, def) {
        var value: Long
            get() = getValue() as Long
            set(v) {
                setValue(v)
            }
    }

    class BoolValue(instance: AppConfig, key: String, def: Boolean) :
        PrefValue(instance, key, def) {
        var value: Boolean
            get() = getValue() as Boolean
            set(v) {
                setValue(v)
            }
    }

    /**
     * The empty default is what save treats as nothing to write.
     */
    class StrValue(instance: AppConfig, key: String, def: String = "") :
        PrefValue(instance, key, def) {
        var value: String
            get() = getValue() as String
            set(v) {
                setValue(v)
            }
    }

}
