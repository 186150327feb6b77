/*
 * Shows a Wear OS phone keypad that builds a dialed number in local state and hands it out through
 * onCall or onBack. DialerScreen keeps the typed text, seeded from number, and lays it out in one
 * crown-scrollable column: a one-line display, a 3x3 grid of digits, then a row with Delete, 0/+
 * and Call. Colors are read through context?.ccColor, with fixed fallbacks when context is null,
 * which lets DialerPreview render without one.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.scrollBy
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material3.ButtonDefaults
import ru.ixsarix.wearcalls.R
import kotlinx.coroutines.launch

@Composable
fun DialerScreen(
    context: ComposeContext?,
    number: String = "",
    onCall: (String) -> Unit,
    onBack: () -> Unit
) {
    // remember has no key, so number only seeds the first composition; a later change to number
    // does not reset what the user typed.
    var text by remember { mutableStateOf(number) }
    val buttonSize = ComposeConfig.buttonSize

    // The three positional colors fill the button's first three color slots; with a null context
    // they fall back to dark gray, white and gray.
    val buttonColors = ButtonDefaults.buttonColors(
        context?.ccColor(R.color.button_bg) ?: Color(0xFF404040),
        context?.ccColor(R.color.button_text) ?: Color.White,
        context?.ccColor(R.color.button_alt_text) ?: Color.Gray,
    )

    // The same state drives both the column and PositionIndicator, so the indicator follows crown
    // and touch scrolling alike.
    val listState = rememberScalingLazyListState()
    // scrollBy suspends but the rotary callback does not, so scrolling is launched in this
    // composition-bound scope.
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        timeText = { TimeText() },
        positionIndicator = { PositionIndicator(listState) }
    ) {
        // focusable plus requestFocusOnHierarchyActive give the column focus; without it
        // onRotaryScrollEvent would receive no crown events.
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .focusable()
                .requestFocusOnHierarchyActive()
                .onRotaryScrollEvent {
                    coroutineScope.launch {
                        listState.scrollBy(it.verticalScrollPixels)
                    }
                    // Returning true marks the crown event as consumed so it is not passed on.
                    true
                },
            state = listState,
            contentPadding = PaddingValues(start = 8.dp, top = 64.dp, end = 8.dp, bottom = 64.dp),
            autoCentering = AutoCenteringParams(itemIndex = 0)
        ) {
            // The number display shrinks from 16 sp toward 8 sp to stay on one line, and turns
            // gray when empty.
            item {
                Box(modifier = Modifier.height(24.dp).fillMaxWidth().padding(start = 40.dp, top = 4.dp, end = 40.dp, bottom = 4.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    AutoSizeText(
                        modifier = Modifier.fillMaxWidth(),
                        text = text,
                        color = if (text.isEmpty()) Color.Gray else Color.White,
                        minFontSize = 8.sp,
                        initialFontSize = 16.sp,
                        maxLines = 1,
                    )
                }
            }

            item {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally)
                {
                    (1..9).chunked(3).forEach { row ->
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Digits append only while text is shorter than 16 characters, so with
                            // 15 characters one tap gives 16 and further taps are ignored.
                            row.forEach { num ->
                                CustomButton(
                                    text = num.toString(),
                                    size = buttonSize,
                                    colors = buttonColors,
                                    onClick = { if (text.length < 16) text += num },
                                )
                            }
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A tap removes the last character; a long press clears everything, or,
                        // when text is already empty, leaves through onBack.
                        CustomButton(
                            colors = ButtonDefaults.buttonColors(
                                Color.Transparent,
                                context?.ccColor(R.color.button_text) ?: Color.White,
                            ),
                            text = "Delete",
                            icon = Icons.AutoMirrored.Filled.Backspace,
                            size = buttonSize,
                            onClick = { if (text.isNotEmpty()) text = text.dropLast(1) },
                            onLongClick = { if (text.isNotEmpty()) text = "" else onBack() },
                        )

                        // A tap appends 0 under the same 16-character limit; a long press adds a
                        // leading + only once, and that prefix is not checked against the limit,
                        // so 16 digits become 17 characters.
                        CustomButton(
                            text = "0",
                            altText = "+",
                            size = buttonSize,
                            colors = buttonColors,
                            onClick = { if (text.length < 16) text += "0" },
                            onLongClick = { if(!text.startsWith("+")) text = "+" + text },
                        )


                        // Call hands over text exactly as typed, including an empty string; a long
                        // press leaves through onBack instead.
                        CustomButton(
                            colors = ButtonDefaults.buttonColors(
                                Color.Transparent,
                                context?.ccColor(R.color.green) ?: Color.Green,
                            ),
                            text = "Call",
                            icon = Icons.Filled.Call,
                            size = buttonSize,
                            onClick = { onCall(text) },
                            onLongClick = { onBack() }
                        )
                    }
                }
            }
        }
    }

}

/**
 * Passing a null context makes every color use its fallback, with a prefilled number to show the
 * display.
 */
@Preview
@Composable
fun DialerPreview() {
    DialerScreen (
        context = null,
        number = "70001234567",
        onCall = {},
        onBack = {}
    )
}
