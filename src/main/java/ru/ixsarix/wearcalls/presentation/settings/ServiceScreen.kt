/*
 * Shows a Wear OS settings list for web commands, the PIN code and navigation actions, and swaps
 * the whole list for a numpad while the PIN is being edited. Settings come from the view model's
 * state flow, collected as Compose state. Toggle and PIN changes go back through the view model's
 * update methods, and the screen recomposes when the flow emits. Rotary input reaches the list
 * because focus is requested once on first composition, and each rotary event scrolls the shared
 * list state from a coroutine. The remaining chips only invoke caller-supplied callbacks.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListState
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Switch
import androidx.wear.compose.material.ToggleChip
import androidx.wear.compose.material3.Text

import kotlinx.coroutines.launch

import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.Numpad
import ru.ixsarix.wearcalls.settings.SettingsViewModel

@Composable
fun ServiceScreen(
    context: ComposeContext?,
    viewModel: SettingsViewModel,
    onWebServer: () -> Unit,
    onShareLog: () -> Unit,
    onAbout: () -> Unit,
    onBack: () -> Unit,
) {
    // The column and the position indicator share this state, so the indicator follows the list's
    // scroll position.
    val columnState: ScalingLazyListState = rememberScalingLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // remember keeps one FocusRequester across recompositions. A new instance each time would not
    // match the one the modifier was given.
    val focusRequester = remember { FocusRequester() }
    val settingsState by viewModel.settingsState.collectAsState()
    // Kept in remembered state so it survives recomposition. It resets to false if the screen
    // leaves composition, so the list shows again on return.
    val showNumpad = remember { mutableStateOf(false) }

    // Keyed on Unit, so focus is requested only once, after the first composition. Without focus
    // the column receives no rotary events.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Scaffold(
        positionIndicator = {
            PositionIndicator(
                scalingLazyListState = columnState
            )
        },
    ) {
        // While this is true, the list and its focusRequester modifier are not in composition at
        // all.
        if (showNumpad.value) {
            // Cancel only hides the numpad. Done first saves the entered value through the view
            // model and then hides the numpad.
            Numpad(
                context,
                settingsState.pinCode,
                onCancel = {
                    showNumpad.value = false
                },
                onDone = {
                    viewModel.updatePinCode(it)
                    showNumpad.value = false
                },
            )
        } else {
            ScalingLazyColumn(
                state = columnState,
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .onRotaryScrollEvent { event ->
                        coroutineScope.launch {
                            // scrollBy is a suspend function, so it runs in the remembered scope
                            // rather than inside the event handler itself.
                            columnState.scrollBy(event.verticalScrollPixels)
                        }
                        // Returning true marks the rotary event as consumed, so it does not reach
                        // parent handlers.
                        true
                    },
                autoCentering = AutoCenteringParams(itemIndex = 0),
            ) {
                item { SectionHeader("Web commands") }
                item {
                    // Both the chip and the switch read the same flag. Neither changes on tap
                    // until the view model's state flow emits the updated value.
                    ToggleChip(
                        checked = settingsState.isWebCommandsEnabled,
                        onCheckedChange = { viewModel.updateIsWebCommandsEnabled(it) },
                        label = { Text("Enabled") },
                        toggleControl = {
                            Switch(settingsState.isWebCommandsEnabled)
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                item {
                    // The secondary label shows the stored PIN, or a placeholder when none is set.
                    // Tapping the chip opens the numpad, which starts with the current value.
                    Chip(
                        label = { Text("PIN code") },
                        onClick = { showNumpad.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        secondaryLabel = { Text(settingsState.pinCode.ifEmpty { "<none>" }) },
                        colors = ChipDefaults.secondaryChipColors(),
                    )
                }
                item {
                    Chip(
                        label = { Text(text = "WEB server") },
                        onClick = { onWebServer() },
                        modifier = Modifier.fillMaxWidth(),
                        icon = { Icon(WearIcons.launch, contentDescription = "Open WEB server") },
                        colors = ChipDefaults.secondaryChipColors(),
                    )
                }
                item {
                    Chip(
                        label = { Text(text = "Share log") },
                        onClick = { onShareLog() },
                        modifier = Modifier.fillMaxWidth(),
                        icon = { Icon(WearIcons.share, contentDescription = "Share") },
                        colors = ChipDefaults.secondaryChipColors(),
                    )
                }
                item {
                    Chip(
                        label = { Text("About app") },
                        onClick = { onAbout() },
                        modifier = Modifier.fillMaxWidth(),
                        icon = { Icon(WearIcons.about, contentDescription = "About") },
                        colors = ChipDefaults.secondaryChipColors(),
                    )
                }
                // Unlike the other chips, Back has no fillMaxWidth modifier, so it keeps the
                // chip's default width.
                item {
                    Chip(
                        label = { Text(text = "Back") },
                        onClick = { onBack() },
                        colors = ChipDefaults.secondaryChipColors(),
                        icon = { Icon(WearIcons.back, contentDescription = "Back") },
                    )
                }
            }
        }
    }
}
