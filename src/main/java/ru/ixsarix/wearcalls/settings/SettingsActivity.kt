package ru.ixsarix.wearcalls.settings

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.annotation.ColorRes
import androidx.compose.ui.graphics.Color
import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.theme.WearCallsTheme

/**
 * Serves as the ComposeContext for the Settings screen, giving composables both contexts, the
 * logger and theme-aware color lookup.
 */
class SettingsActivity : ComponentActivity(), ComposeContext {

    private val logger = AppLogger("Settings")

    override val appContext: Context get() = AppApp.instance.applicationContext
    override val activityContext: Context get() = this
    override val ccLogger: AppLogger get() = logger
    /**
     * Resolves the color against this activity's theme, so themed resource variants apply.
     */
    override fun ccColor(@ColorRes id: Int): Color = Color(resources.getColor(id, theme))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.i("create")
        setContent { WearCallsTheme { Settings(this) } }
    }
}
