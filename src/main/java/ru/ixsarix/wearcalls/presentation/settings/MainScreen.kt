/*
 * Renders the watch's settings home screen, which is hidden behind a PIN numpad until the typed
 * code equals the stored PIN. Settings are collected from the view model's state flow. Toggle
 * chips write back through the model's update methods, and the new state recomposes the list and
 * decides which submenu chips exist. Navigation is left to the caller's callbacks. After unlock,
 * focus goes to the column so rotary scrolling drives the same list state the position indicator
 * reads. SubmenuChip gives each navigation entry one look: label on the left, arrow on the right.
 */
package ru.ixsarix.wearcalls.presentation.settings

import android.widget.Toast
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.MiscellaneousServices
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListState
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Switch
import androidx.wear.compose.material.ToggleChip
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.MaterialTheme
import androidx.wear.compose.material3.Text
import kotlinx.coroutines.launch
import ru.ixsarix.wearcalls.presentation.ComposeContext
import ru.ixsarix.wearcalls.presentation.Numpad
import ru.ixsarix.wearcalls.settings.SettingsViewModel

/**
 * Shows either the numpad or the settings list, driven by the local pinLocked flag; onBack is
 * reachable from both, as the numpad's cancel and as the last list chip.
 */
@Composable
fun MainScreen(
    context: ComposeContext?,
    viewModel: SettingsViewModel,
    onClickWhiteList: () -> Unit,
    onClickAutoAnswerList: () -> Unit,
    onService: () -> Unit,
    onBack: () -> Unit,
) {
    // This one state object is shared by the position indicator, the column and the rotary
    // handler, so scrolling by crown or touch moves the indicator too.
    val scalingLazyListState: ScalingLazyListState = rememberScalingLazyListState()
    val scope = rememberCoroutineScope()
    val requester = remember { FocusRequester() }
    // Reading value subscribes this composition, so each new settings emission recomposes the
    // screen; the onDone lambda captures the settings of the latest composition.
    val settings = viewModel.settingsState.collectAsState().value

    // This remembered copy is read from the model only on first composition. Later changes to
    // viewModel.pinLocked alone do not redraw, so unlocking sets both.
    var pinLocked by remember { mutableStateOf(viewModel.pinLocked) }
    // Runs on every recomposition, and logs nothing when context or its logger is null.
    context?.ccLogger?.i("pinLocked: ${viewModel.pinLocked}")

    // Focus is needed for rotary input to reach the column's onRotaryScrollEvent; the column is
    // there only once the PIN lock is off.
    LaunchedEffect(pinLocked) { if (!pinLocked) requester.requestFocus() }

    Scaffold(
        positionIndicator = { PositionIndicator(scalingLazyListState) }
    ){
        if (pinLocked) {
            // Read here because composable locals cannot be read inside the LaunchedEffect body.
            val toastContext = LocalContext.current
            // Keyed on Unit, so the toast appears once each time the locked branch enters
            // composition, not on every recomposition while locked.
            LaunchedEffect(Unit) { Toast.makeText(toastContext, "PIN locked", Toast.LENGTH_SHORT).show() }
            // Starts empty; a wrong entry in onDone changes nothing, so the numpad simply stays.
            Numpad(
                context = context,
                value = "",
                onDone = {
                    if (it == settings.pinCode) {
                        viewModel.pinLocked = false
                        // Flipping the local state swaps in the column and restarts the focus
                        // effect above, which then requests focus.
                        pinLocked = false
                    }
                },
                onCancel = onBack
            )
        }
        else {
            // Auto-centering on index 1 centers the first toggle chip rather than the title at
            // index 0.
            ScalingLazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(requester)
                    .onRotaryScrollEvent { event ->
                        scope.launch {
                            // scrollBy suspends, hence the launch; returning true below marks the
                            // rotary event consumed.
                            scalingLazyListState.scrollBy(
                                event.verticalScrollPixels
                            )
                        }
                        true
                    },
                state = scalingLazyListState,
                autoCentering = AutoCenteringParams(itemIndex = 1)
            ) {

                // Index 0, which is why auto-centering targets index 1.
                item { Text("Wear calls", style = MaterialTheme.typography.titleSmall) }

                item {
                    ToggleChip(
                        checked = settings.isWhiteListEnabled,
                        onCheckedChange = { viewModel.updateIsWhiteListEnabled(it) },
                        label = { Text("WhiteList") },
                        toggleControl = { Switch(checked = settings.isWhiteListEnabled) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // When the whitelist is off, these two items leave the list and every later item
                // moves up by two indexes.
                if (settings.isWhiteListEnabled) {
                    item {
                        ToggleChip(
                            checked = settings.allContactsInWhiteList,
                            onCheckedChange = { viewModel.updateAllContactsInWhiteList(it) },
                            label = { Text("All contacts") },
                            toggleControl = {
                                Switch(checked = settings.allContactsInWhiteList)
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }

                    item {
                        // Only reached while the whitelist toggle is on, so onClickWhiteList can't
                        // fire while it is off.
                        SubmenuChip(
                            text = "White list",
                            onClick = onClickWhiteList
                        )
                    }
                }

                item {
                    ToggleChip(
                        checked = settings.isAutoAnswerEnabled,
                        onCheckedChange = { viewModel.updateIsAutoAnswerEnabled(it) },
                        label = { Text("Auto answer") },
                        toggleControl = { Switch(checked = settings.isAutoAnswerEnabled) },
                        modifier = Modifier.fillMaxWidth()
                    )
                }

                // Same pattern: the auto answer list entry exists only while auto answer is
                // enabled.
                if (settings.isAutoAnswerEnabled) {
                    item {
                        SubmenuChip(
                            text = "Auto answer list",
                            onClick = onClickAutoAnswerList
                        )
                    }
                }

                // Always present, whatever the toggles say.
                item {
                    SubmenuChip(
                        text = "Service",
                        onClick = onService
                    )
                }

                // Same action as cancelling the numpad, so leaving the screen works the same
                // locked or unlocked.
                item {
                    Chip(
                        label = { Text(text = "Back") },
                        onClick = { onBack() },
                        colors = ChipDefaults.secondaryChipColors(),
                        icon = {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back",
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * Stateless; the whole chip is the click target and calls onClick with no arguments.
 */
@Composable
fun SubmenuChip(
    icon: ImageVector? = null,
    text: String,
    onClick: () -> Unit,
) {
    Chip(
        label = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // any given icon shows the service icon
                if (icon != null) {
                    Icon(
                        imageVector = Icons.Default.MiscellaneousServices,
                        contentDescription = null,
                        modifier = Modifier.size(ChipDefaults.IconSize)
                    )
                }
                // fillMaxWidth with weight(1f) lets the text take all width left over, which pins
                // the arrow to the right edge even for short labels.
                Text(
                    text = text,
                    modifier = Modifier.fillMaxWidth().weight(1f)
                )
                // Trailing arrow, sized like the leading icon; a null content description keeps
                // screen readers to the text label.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(ChipDefaults.IconSize)
                )
            }
        },
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ChipDefaults.secondaryChipColors()
    )
}
