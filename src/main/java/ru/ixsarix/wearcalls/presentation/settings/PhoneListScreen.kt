/*
 * Shows a scrollable watch list of phone numbers with Add and Back chips, and one row per number
 * that has an edit chip and a delete button. The caller owns the data and every action: the screen
 * only reports taps through the callbacks, each with the row's index and number. One list state is
 * shared by the position indicator, the column and the rotary handler, so crown scrolling and the
 * indicator stay in step. When the set is empty, an optional message takes the place of the rows.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.rotary.RotaryScrollEvent
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.itemsIndexed
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material3.ListHeader
import androidx.wear.compose.material3.Text
import kotlinx.coroutines.launch
import ru.ixsarix.wearcalls.presentation.ComposeContext

@Composable
fun PhoneListScreen(
    context: ComposeContext?,
    title: String,
    phones: Set<String>,
    emptyListMessage: String = "",
    onAdd: () -> Unit,
    onEdit: (index: Int, number: String) -> Unit,
    onDelete: (index: Int, number: String) -> Unit,
    onBack: () -> Unit
) {
    // Remembered across recompositions, so the scroll position survives when the set of phones
    // changes.
    val scalingLazyListState = rememberScalingLazyListState()
    val focusRequester = remember { FocusRequester() }
    val coroutineScope = rememberCoroutineScope()

    // Keyed on Unit, this runs once when the screen enters composition. Rotary events are only
    // delivered to a focused node, so without it the crown would not scroll the column.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    Scaffold(positionIndicator = { PositionIndicator(scalingLazyListState = scalingLazyListState) }) {
        // Rotary input scrolls the list
        val onRotaryEvent = remember<(RotaryScrollEvent) -> Boolean>(
            coroutineScope,
            scalingLazyListState
        ) {
            { event ->
                coroutineScope.launch {
                    // scrollBy suspends, so it runs in the remembered scope. Returning true right
                    // away marks the event as consumed whether or not the scroll has finished.
                    scalingLazyListState.scrollBy(event.verticalScrollPixels)
                }
                true
            }
        }
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .onRotaryScrollEvent(onRotaryEvent),
            state = scalingLazyListState
        ) {
            item {
                ListHeader { Text(title) }
            }
            item {
                Chip(
                    label = { Text("Add") },
                    onClick = { onAdd() },
                    colors = ChipDefaults.secondaryChipColors(),
                )
            }
            // An item is still emitted when the message is empty, so an empty set leaves a blank
            // entry between Add and Back.
            if (phones.isEmpty()) {
                item {
                    if (emptyListMessage.isNotEmpty()) {
                        Text(text = emptyListMessage, textAlign = TextAlign.Center)
                    }
                }
            } else {
                // Indices follow the set's iteration order. For the preview's setOf, that is
                // insertion order, so "1234567890" gets index 0 and "79095555555" gets index 1.
                val phoneList = phones.toList()
                itemsIndexed(phoneList) { index, phone ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Chip(
                            label = { Text(phone) },
                            onClick = { onEdit(index, phone) },
                            modifier = Modifier.weight(1f),
                            colors = ChipDefaults.secondaryChipColors(),
                        )
                        // Passes the same index and number as the edit chip, so the caller can
                        // find the entry by either one.
                        Button(onClick = { onDelete(index, phone) }) {
                            Text("-")
                        }
                    }
                }
            }
            item {
                Chip(
                    label = { Text("Back") },
                    onClick = { onBack() },
                    colors = ChipDefaults.secondaryChipColors(),
                )
            }
        }
    }
}

@Preview
@Composable
fun PhoneListPreview() {
    // Two numbers, so the preview shows the row layout rather than the empty-list message.
    val phones = setOf("1234567890", "79095555555")
    PhoneListScreen(
        context = null,
        title = "Auto answer list",
        phones = phones,
        emptyListMessage = "Auto answer for all white list numbers",
        onAdd = { },
        onEdit = { _, _ -> },
        onDelete = { _, _ -> },
        onBack = { }
    )
}
