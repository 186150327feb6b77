package ru.ixsarix.wearcalls.presentation.theme

import androidx.compose.runtime.Composable
import androidx.wear.compose.material.MaterialTheme

/**
 * Passes no colors, typography or shapes, so Wear Material defaults apply.
 */
@Composable
fun WearCallsTheme(content: @Composable () -> Unit) {
    /**
     * Empty theme to customize for your app.
     */
    MaterialTheme(
        content = content
    )
}
