/*
 * Holds the About screen's fixed composable pieces, a top-and-bottom vignette and the app icon, as
 * lambdas created once with the object, so callers reuse the same instances.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.Icon

import ru.ixsarix.wearcalls.R

object AboutScreenSingletons {
    @JvmField val vignette: @Composable () -> Unit = {
        Vignette(vignettePosition = VignettePosition.TopAndBottom)
    }
    /**
     * Color.Unspecified turns off tinting, so the drawable keeps its own colors. The BoxScope
     * receiver limits this lambda to Box-based slots, and the size is fixed at 64 dp.
     */
    @JvmField val appIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            painter = painterResource(R.drawable.wear_calls_round_512),
            contentDescription = "Wear Calls Icon",
            modifier = Modifier.size(64.dp),
            tint = Color.Unspecified,
        )
    }
}
