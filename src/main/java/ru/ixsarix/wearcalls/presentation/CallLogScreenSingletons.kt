/*
 * Holds the call log screen's fixed composable pieces as lambdas built once with the object. These
 * are a vignette, placeholder content for an empty log, a "Calls" list header, and the icon and
 * text for a back control. Other code passes these lambdas into slots whose receiver scope
 * matches.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DataArray
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text

object CallLogScreenSingletons {
    @JvmField val vignette: @Composable () -> Unit = {
        Vignette(vignettePosition = VignettePosition.TopAndBottom)
    }
    /**
     * The icon and text sit side by side in the row. The text wraps to at most two lines and ends
     * with an ellipsis if it runs longer.
     */
    @JvmField val noDataContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DataArray, contentDescription = "No data icon")
        Text(
            "No calls",
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 2,
        )
    }
    @JvmField val callsHeaderText: @Composable RowScope.() -> Unit = {
        Text("Calls")
    }
    /**
     * Passes the shared callsHeaderText lambda rather than a new one, so the header's content is
     * the same instance on every call.
     */
    @JvmField val callsHeader: @Composable ScalingLazyListItemScope.() -> Unit = {
        ListHeader(content = callsHeaderText)
    }
    /**
     * With a null contentDescription, accessibility services do not announce this icon.
     */
    @JvmField val backIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
    @JvmField val backText: @Composable RowScope.() -> Unit = {
        Text("Back")
    }
}
