package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text

@Suppress("ComposableClassReference", "unused")
internal object PreCallScreenSingletons {
    val vignette: @Composable (() -> Unit) = {
        Vignette(
            vignettePosition = VignettePosition.TopAndBottom
        )
    }

    /**
     * callToText is read only when this lambda runs, after the object finishes initializing,
     * so its later declaration is fine.
     */
    val callToHeader: @Composable (ScalingLazyListItemScope.() -> Unit) = {
        ListHeader(content = callToText)
    }

    val callToText: @Composable (RowScope.() -> Unit) = {
        Text(text = "Call to")
    }
}
