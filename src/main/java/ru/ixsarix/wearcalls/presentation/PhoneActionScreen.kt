/*
 * Shows a Wear OS screen that lists one phone number and four chips: call it, allow it
 * permanently, auto-answer it permanently, or go back. The first three chips pass the number to
 * their callbacks, and the Back chip calls onBack with no argument. One list state is shared by
 * the column, its position indicator and the rotary scroll handler, so crown turns move both the
 * list and the indicator.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListScope
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text
import kotlinx.coroutines.launch
import ru.ixsarix.wearcalls.R

/**
 * The preview passes a null context and no-op callbacks, so tapping chips here does nothing.
 */
@Preview(device = "id:wearos_large_round", showSystemUi = true)
@Composable
fun PhoneActionPreview() {
    PhoneActionScreen(
        context = null,
        phone = "79991234567",
        onCall = {},
        onAppendToWhiteList = {},
        onAppendToAutoAnswerList = {},
        onBack = {},
    )
}

@Composable
fun PhoneActionScreen(
    context: ComposeContext?,
    phone: String,
    onCall: (phone: String) -> Unit,
    onAppendToWhiteList: (phone: String) -> Unit,
    onAppendToAutoAnswerList: (phone: String) -> Unit,
    onBack: () -> Unit,
) {
    // This state object is shared by ScalingLazyColumn and PositionIndicator, so the indicator
    // tracks the same scroll offset that rotary events change.
    val listState = rememberScalingLazyListState()

    val focusRequester = remember { FocusRequester() }

    // scrollBy is a suspend function and the rotary callback is not, so scrolls are launched in
    // this scope, which is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The list needs focus to receive rotary input
    LaunchedEffect(Unit) {
        // Effects run after composition, so by this point the focusRequester modifier on the
        // column below is already attached. The Unit key makes the request run only once per entry
        // into composition.
        focusRequester.requestFocus()
    }

    Scaffold(
        positionIndicator = {
            PositionIndicator(scalingLazyListState = listState)
        },
    ) {
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onRotaryScrollEvent {
                    // Each rotary event launches its own scroll by that event's pixel delta. For
                    // example, a delta of 40 moves the list 40 pixels, and a negative delta moves
                    // it back.
                    scope.launch {
                        listState.scrollBy(it.verticalScrollPixels)
                    }
                    // Returning true marks the rotary event as consumed, so parent modifiers do
                    // not receive it.
                    true
                },
            state = listState,
            content = remember<ScalingLazyListScope.() -> Unit>(phone, onCall, onAppendToWhiteList, onAppendToAutoAnswerList, onBack) {
                {
                    // The content lambda is remembered with phone and the four callbacks as keys.
                    // It is rebuilt only when one of them changes identity.
                    item {
                        ListHeader {
                            // The newline puts the number on its own line under the label.
                            Text(text = "Action for\n$phone")
                        }
                    }
                    item {
                        Chip(
                            onClick = { onCall(phone) },
                            label = { Text(text = "Call") },
                            icon = { Icon(painterResource(R.drawable.call), null) },
                            colors = ChipDefaults.secondaryChipColors(),
                        )
                    }
                    item {
                        Chip(
                            onClick = { onAppendToWhiteList(phone) },
                            label = { Text(text = "Allow for all time") },
                            icon = { Icon(painterResource(R.drawable.stream_overlay), null) },
                            colors = ChipDefaults.secondaryChipColors(),
                        )
                    }
                    item {
                        Chip(
                            onClick = { onAppendToAutoAnswerList(phone) },
                            label = { Text(text = "Auto-answer for all time") },
                            icon = { Icon(painterResource(R.drawable.call_received), null) },
                            colors = ChipDefaults.secondaryChipColors(),
                        )
                    }
                    // Unlike the other chips, this one ignores phone and only calls onBack.
                    item {
                        Chip(
                            onClick = { onBack() },
                            label = { Text(text = "Back") },
                            icon = { Icon(painterResource(R.drawable.back), null) },
                            colors = ChipDefaults.secondaryChipColors(),
                        )
                    }
                }
            }
        )
    }
}
