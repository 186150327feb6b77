/*
 * Keeps the account picker screen's static slot contents as composable lambdas built once with the
 * object. These are a vignette, a centered title item and the text and icon for a cancel control.
 * Each receiver type sets the slot the lambda fits: ScalingLazyListItemScope for a list item,
 * RowScope for row content and BoxScope for an icon.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text

object AccountPickerScreenSingletons {
    @JvmField val vignette: @Composable () -> Unit = {
        Vignette(vignettePosition = VignettePosition.TopAndBottom)
    }
    /**
     * The newline splits the title over two lines. The 8 dp bottom padding separates it from the
     * next list item.
     */
    @JvmField val pickerTitle: @Composable ScalingLazyListItemScope.() -> Unit = {
        Text(
            "Select\nphone account",
            modifier = Modifier.padding(bottom = 8.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    @JvmField val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    /**
     * With a null contentDescription, accessibility services skip the icon.
     */
    @JvmField val cancelIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Cancel, contentDescription = null)
    }
}
