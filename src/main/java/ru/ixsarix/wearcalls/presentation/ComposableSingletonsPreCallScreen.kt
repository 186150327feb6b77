package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.wear.compose.foundation.lazy.ScalingLazyListItemScope
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text

@Suppress("ComposableClassReference", "unused")
internal object ComposableSingletonsPreCallScreen {
    val `lambda-1696661563`: @Composable (() -> Unit) = {
        Vignette(
            vignettePosition = VignettePosition.TopAndBottom
        )
    }

    /**
     * lambda-762690676 is read only when this lambda runs, after the object finishes initializing,
     * so its later declaration is fine.
     */
    val `lambda-311255367`: @Composable (ScalingLazyListItemScope.() -> Unit) = {
        ListHeader(content = `lambda-762690676`)
    }

    val `lambda-762690676`: @Composable (RowScope.() -> Unit) = {
        Text(text = "Call to")
    }
}
