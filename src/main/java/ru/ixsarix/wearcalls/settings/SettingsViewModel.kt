/*
 * Sits between the settings screens and SettingsRepository. It exposes the repository flow as a
 * StateFlow and turns per-item list edits into whole-set writes. Each item method copies the
 * repository's current set into a list, edits it by position, and writes it back with toSet. As a
 * result, positions follow the set's iteration order and equal values collapse. Update methods
 * report failure by returning false and setting lastError, while delete methods only log.
 */
package ru.ixsarix.wearcalls.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ru.ixsarix.wearcalls.AppLogger

class SettingsViewModel(private val repository: SettingsRepository) : ViewModel() {

    private val logger = AppLogger("Settings.VM")

    /**
     * Keeps the upstream collection alive for 5 s after the last subscriber leaves. It starts from
     * repository.current, so the first frame already shows the stored values.
     */
    val settingsState = repository.flow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = repository.current
        )

    /**
     * Reason the last failed updateWhiteListItem or updateAutoAnswerItem call returned false; a
     * later success does not clear it.
     */
    var lastError: String = ""
        private set

    /**
     * Computed once, when the model is built, from whether a PIN code is stored. It is publicly
     * writable and is not changed by updatePinCode here.
     */
    var pinLocked: Boolean = repository.current.pinCode.isNotEmpty()

    fun updateIsWhiteListEnabled(value: Boolean) = repository.updateIsWhiteListEnabled(value)
    fun updateAllContactsInWhiteList(value: Boolean) = repository.updateAllContactsInWhiteList(value)
    fun updateWhiteList(value: Set<String>) = repository.updateWhiteList(value)
    /**
     * A null or negative index adds value; any other index replaces the entry at that position.
     * Example: list [a, b, c], index 1 and value c give [a, c, c], which toSet writes as {a, c}.
     * The duplicate check runs only when adding.
     */
    fun updateWhiteListItem(index: Int?, value: String): Boolean {
        if (value.isEmpty()) {
            lastError = "value is empty"
            logger.w("updateWhiteListItem: ${lastError}")
            return false
        }
        val items = mutableListOf<String>().apply { addAll(repository.current.whiteList) }
        if (index == null || index < 0) {
            if (items.contains(value)) {
                lastError = "phone already in list"
                logger.w("updateWhiteListItem: ${lastError} [$value]")
                return false
            }
            items.add(value)
            repository.updateWhiteList(items.toSet())
        }
        else {
            // Only the upper bound needs checking, because negative indexes already took the add
            // branch.
            if (index > items.lastIndex) {
                lastError = "index out of bounds"
                logger.w("updateWhiteListItem: ${lastError} [$index]")
                return false
            }
            items[index] = value
            repository.updateWhiteList(items.toSet())
        }
        return true
    }
    fun deleteWhiteListItem(index: Int) {
        val items = mutableListOf<String>().apply { addAll(repository.current.whiteList) }
        // An out-of-range index leaves the list unchanged and does not touch lastError.
        if (index < 0 || index >= items.size) {
            logger.w("deleteWhiteListItem: index out of bounds [$index]")
        }
        else {
            items.removeAt(index)
            repository.updateWhiteList(items.toSet())
        }
    }

    fun updateIsAutoAnswerEnabled(value: Boolean) = repository.updateIsAutoAnswerEnabled(value)
    fun updateAutoAnswerList(value: Set<String>) = repository.updateAutoAnswerList(value)
    /**
     * Same rules as updateWhiteListItem.
     */
    fun updateAutoAnswerItem(index: Int?, value: String): Boolean {
        if (value.isEmpty()) {
            lastError = "value is empty"
            logger.w("updateAutoAnswerItem: value is empty")
            return false
        }
        val items = mutableListOf<String>().apply { addAll(repository.current.autoAnswerList) }
        if (index == null || index < 0) {
            if (items.contains(value)) {
                lastError = "phone already in list"
                logger.w("updateAutoAnswerItem: phone already in list [$value]")
                return false
            }
            items.add(value)
            repository.updateAutoAnswerList(items.toSet())
        }
        else {
            // index >= size is the same bound as index > lastIndex in the white-list version.
            if (index >= items.size) {
                lastError = "index out of bounds"
                logger.w("updateAutoAnswerListItem: index out of bounds [$index]")
                return false
            }
            items[index] = value
            repository.updateAutoAnswerList(items.toSet())
        }
        return true
    }
    /**
     * Same bounds rule as deleteWhiteListItem: out of range is only logged.
     */
    fun deleteAutoAnswerItem(index: Int) {
        val items = mutableListOf<String>().apply { addAll(repository.current.autoAnswerList) }
        if (index < 0 || index >= items.size) {
            logger.w("deleteAutoAnswerListItem: index out of bounds [$index]")
        }
        else {
            items.removeAt(index)
            repository.updateAutoAnswerList(items.toSet())
        }
    }

    fun updateIsWebCommandsEnabled(v: Boolean) = repository.updateIsWebCommandsEnabled(v)
    fun updatePinCode(value: String) = repository.updatePinCode(value)
}
