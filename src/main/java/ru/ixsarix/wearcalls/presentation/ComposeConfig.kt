/*
 * Computes layout sizes once from the screen configuration and keeps them in shared static state,
 * plus a color lookup through the application instance. Init must run inside a composition first;
 * until then the sizes keep their defaults.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.min

import ru.ixsarix.wearcalls.AppApp

class ComposeConfig {
    companion object {
        var isInitialized : Boolean = false
        var screenHeight: Dp = 200.dp
            private set
        var screenWidth: Dp = 200.dp
            private set
        var buttonSize: Dp = 36.dp
            private set
        var bigButtonSize: Dp = 48.dp
            private set

        fun getColor(id : Int): Color {
            return Color(AppApp.instance.getColor(id))
        }

        @Composable
        fun Init(context : ComposeContext?) {
            // After the first run this returns at once, so the sizes keep the first configuration
            // seen.
            if (isInitialized)
                return

            val configuration = LocalConfiguration.current
            screenHeight = configuration.screenHeightDp.dp
            screenWidth = configuration.screenWidthDp.dp
            context?.ccLogger?.i("screen w:$screenWidth h:$screenHeight")
            // Example: a 220x200 dp screen gives 200 / 5.5 ≈ 36.4 dp, and the big size is 1.2
            // times that, ≈ 43.6 dp.
            buttonSize = min(screenHeight.value, screenWidth.value).dp / 5.5f
            bigButtonSize = (buttonSize.value * 1.2).dp
            context?.ccLogger?.i("button size: $buttonSize $bigButtonSize")

            isInitialized = true
        }
    }
}
