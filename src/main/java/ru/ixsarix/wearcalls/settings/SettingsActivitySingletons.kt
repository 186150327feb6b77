/*
 * Holds a warning icon as one shared composable lambda. Every settings dialog reuses this single
 * instance instead of defining its own.
 */
package ru.ixsarix.wearcalls.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material.Icon

/**
 * The lambda takes ColumnScope as its receiver, so it can only be invoked inside a Column content
 * block.
 */
object SettingsActivitySingletons {

    // Warning icon shown inside the settings confirmation dialog
    val warningIcon: @Composable ColumnScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = "Alert",
            tint = Color.Yellow
        )
    }
}
