/*
 * Declares what screens need from their host: colors, activity and application contexts, an
 * optional logger, and four Action values.
 */
package ru.ixsarix.wearcalls.presentation

import android.content.Context
import androidx.compose.ui.graphics.Color

import ru.ixsarix.wearcalls.AppLogger

interface ComposeContext {
    enum class Action { Dialer, Contacts, CallLog, Settings }

    fun ccColor(id: Int): Color
    val activityContext: Context
    val appContext: Context
    val ccLogger: AppLogger?
}
