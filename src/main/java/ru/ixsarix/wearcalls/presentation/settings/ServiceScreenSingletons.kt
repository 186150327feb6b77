/*
 * Holds the fixed texts, icons and list header for the service settings screen as top-level
 * composable lambdas, so each slot receives one shared lambda instance rather than a new one on
 * every recomposition. Label lambdas use RowScope and icon lambdas use BoxScope, matching the
 * receivers of the slots they fill, while the header lambda runs in a scaling lazy list item.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text

internal val serviceHeaderTitle: @Composable RowScope.() -> Unit = {
    Text("Service")
}

/**
 * Passes the title lambda above as the header's content, so the header text is defined in one
 * place.
 */
internal val serviceHeaderItem: @Composable ScalingLazyListItemScope.() -> Unit = {
    ListHeader(content = serviceHeaderTitle)
}

internal val enableWebCommandsLabel: @Composable RowScope.() -> Unit = {
    Text("Enable web commands")
}

internal val pinCodeLabel: @Composable RowScope.() -> Unit = {
    Text("PIN code")
}

/**
 * A null content description leaves this icon unannounced by accessibility services, so any spoken
 * meaning has to come from nearby text.
 */
internal val wifiTetheringIcon: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Default.WifiTethering, contentDescription = null)
}

internal val webServerLabel: @Composable RowScope.() -> Unit = {
    Text("Web server")
}

internal val shareIcon: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Share, contentDescription = null)
}

internal val shareLogLabel: @Composable RowScope.() -> Unit = {
    Text("Share log")
}

internal val infoIcon: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Info, contentDescription = null)
}

internal val aboutLabel: @Composable RowScope.() -> Unit = {
    Text("About")
}

/**
 * The auto-mirrored arrow flips direction in right-to-left layouts.
 */
internal val arrowBackIcon: @Composable BoxScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}

internal val backLabel: @Composable RowScope.() -> Unit = {
    Text("Back")
}
