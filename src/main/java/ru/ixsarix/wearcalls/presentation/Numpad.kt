/*
 * Shows a phone-style keypad that builds a number string and hands it to the caller through
 * callbacks. The typed text lives in local Compose state, seeded from value and reset whenever
 * value changes. It is shown in a single auto-sized line above a four-row key grid. The digit keys
 * and the 0 key append to that state, the delete key trims or clears it, and the action key passes
 * it to onDone. Long presses on the delete and action keys can also call onCancel.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Done
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.wear.compose.material3.ButtonColors
import androidx.wear.compose.material3.ButtonDefaults
import ru.ixsarix.wearcalls.R

/**
 * A non-null buttonColors replaces the default colors on the ten digit keys only; the delete and
 * action keys always use their own transparent colors.
 */
@Composable
fun Numpad(
    context: ComposeContext?,
    value: String,
    onDone: (String) -> Unit,
    onCancel: () -> Unit,
    actionIcon: ImageVector? = Icons.Default.Done,
    buttonColors: ButtonColors? = null
) {
    // The remembered state keeps the typed text across recompositions. It is only initialised
    // once, so the effect below is what applies a later value.
    val number = remember { mutableStateOf(value) }
    val defaultButtonColors = ButtonDefaults.buttonColors(
        containerColor = ComposeConfig.getColor(R.color.button_bg),
        contentColor = ComposeConfig.getColor(R.color.button_text),
        secondaryContentColor = ComposeConfig.getColor(R.color.button_alt_text)
    )
    // Every key is drawn at 90 percent of the configured button size.
    val buttonWidth = ComposeConfig.buttonSize.times(0.9F)
    // Keep the entered number in sync with an externally changed value
    LaunchedEffect(value) {
        number.value = value
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // When nothing is typed yet, a gray "..." placeholder is shown instead of an empty line.
        Box(
            modifier = Modifier
                .height(24.dp)
                .fillMaxWidth()
                .padding(start = 40.dp, end = 40.dp, top = 4.dp, bottom = 0.dp),
            contentAlignment = Alignment.TopStart
        ) {
            AutoSizeText(
                text = if (number.value.isEmpty()) "..." else number.value,
                modifier = Modifier
                    .fillMaxWidth(),
                color = if (number.value.isEmpty()) Color.Gray else Color.White,
                maxLines = 1
            )
        }
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            (1..9).chunked(3).forEach { rowNumbers ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Chunking 1..9 by three gives the rows 1-2-3, 4-5-6 and 7-8-9. Appending
                    // stops at 16 characters, so with 15 typed one more digit is added and any
                    // further presses are ignored. A leading "+" counts toward that limit.
                    rowNumbers.forEach { num ->
                        CustomButton(
                            text = num.toString(),
                            size = buttonWidth,
                            onClick = {
                                if (number.value.length < 16) number.value += num
                            },
                            colors = buttonColors ?: defaultButtonColors
                        )
                    }
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A tap removes the last character. A long press clears the whole entry, or calls
                // onCancel when the entry is already empty. For example, from "12" the first long
                // press gives "" and the second one cancels.
                CustomButton(
                    text = "Delete",
                    icon = Icons.AutoMirrored.Filled.Backspace,
                    size = buttonWidth,
                    onClick = {
                        if (number.value.isNotEmpty()) number.value = number.value.dropLast(1)
                    },
                    onLongClick = {
                        if (number.value.isNotEmpty()) number.value = ""
                        else onCancel()
                    },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.White
                    )
                )
                // A tap appends "0" under the same 16-character limit. A long press adds a leading
                // "+" only once, so "123" becomes "+123" and repeating the long press leaves it
                // unchanged.
                CustomButton(
                    text = "0",
                    altText = "+",
                    size = buttonWidth,
                    onClick = {
                        if (number.value.length < 16) number.value += "0"
                    },
                    onLongClick = {
                        if (!number.value.startsWith("+")) number.value = "+" + number.value
                    },
                    colors = buttonColors ?: defaultButtonColors
                )
                // A tap sends the current text to onDone, even when it is empty. A long press
                // calls onCancel whatever has been typed.
                CustomButton(
                    text = "Action",
                    icon = actionIcon,
                    size = buttonWidth,
                    onClick = { onDone(number.value) },
                    onLongClick = { onCancel() },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.Transparent,
                        contentColor = Color.Green
                    )
                )
            }
        }
    }
}

/**
 * The preview starts with ten digits, so the display shows white text rather than the placeholder,
 * and the action key shows a check icon.
 */
@Preview
@Composable
fun NumpadPreview() {
    Numpad(
        context = null,
        value = "1234567890",
        onDone = {},
        onCancel = {},
        actionIcon = Icons.Default.Check
    )
}
