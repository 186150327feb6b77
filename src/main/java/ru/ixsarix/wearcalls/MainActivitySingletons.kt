package ru.ixsarix.wearcalls

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.wear.compose.material.Icon

// alert icon shown in a confirmation
val confirmationIcon: @Composable ColumnScope.() -> Unit =
    { Icon(
        imageVector = Icons.Default.Warning,
        contentDescription = "Alert",
        tint = Color.Yellow,
    ) }
