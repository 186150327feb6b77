/*
 * Shows plain text inside a Wear Material 3 list header.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.runtime.Composable
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text

@Composable
fun SectionHeader(text: String) {
    ListHeader { Text(text) }
}
