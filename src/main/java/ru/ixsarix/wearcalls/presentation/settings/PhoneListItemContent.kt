/*
 * Renders one phone-list entry as a full-width secondary chip whose label, PhoneListChipLabel,
 * receives the entry's index and text with the edit and delete callbacks.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Chip

internal class PhoneListItemContent(
    private val items: List<String>,
    private val onEdit: (Int, String) -> Unit,
    private val onDelete: (Int, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: ScalingLazyListItemScope, index: Int) {
        // The index must be below items.size, or the list lookup throws.
        val entry = items[index]
        val chipModifier = Modifier.fillMaxWidth()
        val chipColors = ChipDefaults.secondaryChipColors()
        // The chip's own onClick is empty, so tapping it does nothing by itself.
        Chip(
            modifier = chipModifier,
            onClick = {},
            colors = chipColors,
            label = {
                PhoneListChipLabel(onEdit, index, entry, onDelete)
            },
        )
    }
}
