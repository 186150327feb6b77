/*
 * Keeps the app settings in a Preferences DataStore and exposes them as a flow of AppSettings,
 * caching the latest value in current. Reads go through getSettings, which fills in defaults.
 * Writes go through updateSettings, which rebuilds the old settings inside the DataStore edit,
 * applies a transform, stores only the changed keys, and then refreshes current through ensure.
 * The single-field update helpers launch on the given scope, so callers never suspend. toJson and
 * fromJson convert current to and from JSON keyed by the preference names.
 */
package ru.ixsarix.wearcalls.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.ixsarix.lib.toStringSet
import ru.ixsarix.wearcalls.AppLogger

/**
 * The scope is used only by the fire-and-forget update helpers at the bottom.
 */
class SettingsRepository(
    private val dataStore: DataStore<Preferences>,
    private val scope: CoroutineScope,
) {
    private val logger = AppLogger("Settings.Repo")

    /**
     * Each key's name is also the JSON field name in toJson and fromJson, so renaming a key
     * changes both the stored data and the JSON format.
     */
    private object Keys {
        val LAST_LOG_ROTATE = longPreferencesKey("last_log_rotate")
        val IS_WHITE_LIST_ENABLED = booleanPreferencesKey("is_white_list_enabled")
        val ALL_CONTACTS_IN_WHITE_LIST = booleanPreferencesKey("all_contacts_in_white_list")
        val WHITE_LIST = stringSetPreferencesKey("white_list")
        val IS_AUTO_ANSWER_ENABLED = booleanPreferencesKey("is_auto_answer_enabled")
        val AUTO_ANSWER_LIST = stringSetPreferencesKey("auto_answer_list")
        val IS_WEB_COMMANDS_ENABLED = booleanPreferencesKey("is_web_commands_enabled")
        val PIN_CODE = stringPreferencesKey("pin_code")
    }

    // a failed read falls back to empty preferences, i.e. default settings
    val flow: Flow<AppSettings> = dataStore.data
        .catch { emit(emptyPreferences()) }
        .map(::getSettings)
        .onEach { current = it }

    /**
     * Holds AppSettings() defaults until the flow is first collected or ensure runs. After that,
     * every emission of the flow overwrites it.
     */
    var current = AppSettings()
        private set

    /**
     * Missing keys become 0, false, an empty set or an empty string. Both set reads fall back to
     * an empty set if the lookup throws.
     */
    private fun getSettings(prefs: Preferences): AppSettings = AppSettings(
        lastLogRotate = prefs[Keys.LAST_LOG_ROTATE] ?: 0,
        isWhiteListEnabled = prefs[Keys.IS_WHITE_LIST_ENABLED] ?: false,
        allContactsInWhiteList = prefs[Keys.ALL_CONTACTS_IN_WHITE_LIST] ?: false,
        whiteList = try { prefs[Keys.WHITE_LIST] ?: emptySet() } catch (e: Exception) { emptySet() },
        isAutoAnswerEnabled = prefs[Keys.IS_AUTO_ANSWER_ENABLED] ?: false,
        autoAnswerList = try { prefs[Keys.AUTO_ANSWER_LIST] ?: emptySet() } catch (e: Exception) { emptySet() },
        isWebCommandsEnabled = prefs[Keys.IS_WEB_COMMANDS_ENABLED] ?: false,
        pinCode = prefs[Keys.PIN_CODE] ?: "",
    )

    /**
     * This reads current rather than the store, so call ensure first for fresh values.
     * lastLogRotate is left out, which means fromJson keeps the current value for it.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject().apply {
        put(Keys.IS_WHITE_LIST_ENABLED.name, current.isWhiteListEnabled)
        put(Keys.ALL_CONTACTS_IN_WHITE_LIST.name, current.allContactsInWhiteList)
        put(Keys.WHITE_LIST.name, JSONArray(current.whiteList))
        put(Keys.IS_AUTO_ANSWER_ENABLED.name, current.isAutoAnswerEnabled)
        put(Keys.AUTO_ANSWER_LIST.name, JSONArray(current.autoAnswerList))
        put(Keys.IS_WEB_COMMANDS_ENABLED.name, current.isWebCommandsEnabled)
        put(Keys.PIN_CODE.name, current.pinCode)
    }

    /**
     * Any field absent from the JSON keeps its value from current. For example,
     * {"is_white_list_enabled": true} yields current with only that flag set. Nothing is persisted
     * here; pass the result to updateAll to store it.
     */
    fun fromJson(json: JSONObject): AppSettings = AppSettings(
        lastLogRotate = current.lastLogRotate,
        isWhiteListEnabled = json.optBoolean(Keys.IS_WHITE_LIST_ENABLED.name, current.isWhiteListEnabled),
        allContactsInWhiteList = json.optBoolean(Keys.ALL_CONTACTS_IN_WHITE_LIST.name, current.allContactsInWhiteList),
        whiteList = json.optJSONArray(Keys.WHITE_LIST.name)?.toStringSet() ?: current.whiteList,
        isAutoAnswerEnabled = json.optBoolean(Keys.IS_AUTO_ANSWER_ENABLED.name, current.isAutoAnswerEnabled),
        autoAnswerList = json.optJSONArray(Keys.AUTO_ANSWER_LIST.name)?.toStringSet() ?: current.autoAnswerList,
        isWebCommandsEnabled = json.optBoolean(Keys.IS_WEB_COMMANDS_ENABLED.name, current.isWebCommandsEnabled),
        pinCode = json.optString(Keys.PIN_CODE.name, current.pinCode)
    )

    /**
     * Suspends until the DataStore emits once. The onEach on the flow also sets current, so the
     * assignment here repeats it.
     */
    suspend fun ensure(): AppSettings {
        current = flow.first()
        return current
    }

    /**
     * The transform gets the settings rebuilt from the preferences inside the edit, not from
     * current. This way the change is applied to the stored state that DataStore hands to the
     * edit.
     */
    suspend fun updateSettings(transform: (AppSettings) -> AppSettings) {
        dataStore.edit { prefs ->
            val old = getSettings(prefs)
            val new = transform(old)

            // writes only changed values; every change except the log rotation time is logged
            fun <T : Any> save(key: Preferences.Key<T>, newValue: T, oldValue: T) {
                // Unchanged values are neither written nor logged. Sets compare by content, so a
                // reordered but equal set is skipped.
                if (newValue != oldValue) {
                    when (key.name) {
                        Keys.LAST_LOG_ROTATE.name -> Unit
                        // the PIN itself is kept out of the log
                        Keys.PIN_CODE.name -> logger.i("update $key: *** -> *** ")
                        else -> logger.i("update $key: $oldValue -> $newValue ")
                    }
                    prefs[key] = newValue
                }
            }

            save(Keys.LAST_LOG_ROTATE, new.lastLogRotate, old.lastLogRotate)
            save(Keys.IS_WHITE_LIST_ENABLED, new.isWhiteListEnabled, old.isWhiteListEnabled)
            save(Keys.ALL_CONTACTS_IN_WHITE_LIST, new.allContactsInWhiteList, old.allContactsInWhiteList)
            save(Keys.WHITE_LIST, new.whiteList, old.whiteList)
            save(Keys.IS_AUTO_ANSWER_ENABLED, new.isAutoAnswerEnabled, old.isAutoAnswerEnabled)
            save(Keys.AUTO_ANSWER_LIST, new.autoAnswerList, old.autoAnswerList)
            save(Keys.IS_WEB_COMMANDS_ENABLED, new.isWebCommandsEnabled, old.isWebCommandsEnabled)
            save(Keys.PIN_CODE, new.pinCode, old.pinCode)
        }
        // Re-reads the store after the edit completes, so current already reflects the write when
        // this returns.
        ensure()
    }

    /**
     * Returns at once while the write runs on scope. Because every field is replaced, value's
     * lastLogRotate is written too.
     */
    fun updateAll(value: AppSettings) { scope.launch { updateSettings { value } } }
    /**
     * Each helper below changes one field of the stored settings and leaves the rest as they were
     * at edit time.
     */
    fun updateLastLogRotate(value: Long) { scope.launch { updateSettings { it.copy(lastLogRotate = value) } } }
    fun updateIsWhiteListEnabled(value: Boolean) { scope.launch { updateSettings { it.copy(isWhiteListEnabled = value) } } }
    fun updateAllContactsInWhiteList(value: Boolean) { scope.launch { updateSettings { it.copy(allContactsInWhiteList = value) } } }
    fun updateWhiteList(value: Set<String>) { scope.launch { updateSettings { it.copy(whiteList = value) } } }
    fun updateIsAutoAnswerEnabled(value: Boolean) { scope.launch { updateSettings { it.copy(isAutoAnswerEnabled = value) } } }
    fun updateAutoAnswerList(value: Set<String>) { scope.launch { updateSettings { it.copy(autoAnswerList = value) } } }
    fun updateIsWebCommandsEnabled(value: Boolean) { scope.launch { updateSettings { it.copy(isWebCommandsEnabled = value) } } }
    fun updatePinCode(value: String) { scope.launch { updateSettings { it.copy(pinCode = value) } } }
}
