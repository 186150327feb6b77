/*
 * Builds a SettingsViewModel with the given repository when the requested class accepts it, and
 * throws IllegalArgumentException for any other view model class.
 */
package ru.ixsarix.wearcalls.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

@Suppress("UNCHECKED_CAST")
class SettingsViewModelFactory(private val repository: SettingsRepository) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        if (modelClass.isAssignableFrom(SettingsViewModel::class.java))
            SettingsViewModel(repository) as T
        else
            throw IllegalArgumentException("Unknown ViewModel class")
}
