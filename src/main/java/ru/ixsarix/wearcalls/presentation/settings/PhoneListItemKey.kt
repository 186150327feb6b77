/*
 * Builds list keys by calling key with each index and its entry.
 */
package ru.ixsarix.wearcalls.presentation.settings

internal class PhoneListItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
