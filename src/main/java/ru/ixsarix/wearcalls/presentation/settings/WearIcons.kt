/*
 * Gathers the Material vector icons in one object, so every caller reads the same ImageVector
 * instance.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material.icons.outlined.Info

/**
 * The icons of the service screen's chips.
 */
object WearIcons {
    val launch = Icons.Default.WifiTethering
    val share = Icons.Default.Share
    val about = Icons.Outlined.Info
    val back = Icons.AutoMirrored.Filled.ArrowBack
}
