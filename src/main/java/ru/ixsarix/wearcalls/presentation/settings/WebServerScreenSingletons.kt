/*
 * Holds the Stop text as one shared top-level composable lambda for a row-scoped slot.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.material3.Text

internal val stopButtonLabel: @Composable RowScope.() -> Unit = {
    Text("Stop")
}
