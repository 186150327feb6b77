/*
 * Three composables that fit text into its space by shrinking the font. The two Compose versions
 * keep a remembered font size and react in onTextLayout: an overflowing layout lowers the size,
 * which recomposes Text and lays it out again, until the text fits or the minimum is reached. The
 * third wraps a platform TextView that sizes its text itself.
 */
package ru.ixsarix.wearcalls.presentation

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.wear.compose.material.Text

@Composable
fun AutoSizeText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Black,
    initialFontSize: TextUnit = 18.sp,
    minFontSize: TextUnit = 8.sp,
    maxLines: Int = 1,
) {
    // Keyed on text, so a new string starts again from initialFontSize instead of the last
    // shrunken size.
    val fontSize = remember(text) {
        mutableStateOf(initialFontSize)
    }

    // Hides each oversized layout during the shrink loop, so only the final size is ever drawn.
    val readyToDraw = remember(text) {
        mutableStateOf(false)
    }

    // Обнаружение Preview-режима
    val isPreview = LocalInspectionMode.current

    // With the defaults, overflowing text goes 18sp, 17.5sp, and so on, one layout pass per step,
    // reaching 8sp after at most 20 steps.
    Text(
        text = text,
        modifier = modifier.drawWithContent {
            // В Preview рисуем сразу, не дожидаясь подбора размера
            if (readyToDraw.value || isPreview) drawContent()
        },
        color = color,
        fontSize = fontSize.value,
        textAlign = TextAlign.Center,
        maxLines = maxLines,
        onTextLayout = { result ->
            if (!result.hasVisualOverflow) {
                readyToDraw.value = true
            } else {
                // The size stops at the first value not above minFontSize. An initialFontSize of
                // 8.3sp becomes 7.8sp. From then on the text is drawn even if it still overflows.
                if (fontSize.value > minFontSize) {
                    fontSize.value = (fontSize.value.value - 0.5f).sp
                } else {
                    readyToDraw.value = true
                }
            }
        }
    )
}

@Composable
fun AutoSizeTextSimple(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Black,
    initialFontSize: TextUnit = 18.sp,
    minFontSize: TextUnit = 8.sp,
    maxLines: Int = 2,
) {
    // fillMaxWidth gives Text the full available width, so overflow is measured against that
    // width.
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val fontSize = remember(text) { mutableStateOf(initialFontSize) }
        val readyToDraw = remember(text) { mutableStateOf(false) }

        Text(
            text = text,
            color = color,
            fontSize = fontSize.value,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = maxLines,
            onTextLayout = { textLayoutResult ->
                if (textLayoutResult.hasVisualOverflow) {
                    if (fontSize.value > minFontSize) {
                        // Shrinks in whole-sp steps, so 18sp reaches 8sp in ten passes. Text that
                        // still overflows at the minimum is cut with an ellipsis.
                        fontSize.value = (fontSize.value.value - 1).sp
                    } else {
                        readyToDraw.value = true
                    }
                } else {
                    readyToDraw.value = true
                }
            }
        )
    }
}

@Composable
fun LegacyAutoSizeText(
    text: String,
    color: Color = Color.White,
) {
    // The factory builds the TextView once. The update block then sets its text on each
    // recomposition.
    AndroidView(
        factory = { context ->
            // Пустой набор состояний означает состояние по умолчанию
            val pressedStateSet = intArrayOf(android.R.attr.state_pressed)
            val focusedStateSet = intArrayOf(android.R.attr.state_focused)
            val nonEnabledStateSet = intArrayOf(-android.R.attr.state_enabled)
            val emptyStateSet = intArrayOf()
            val states = arrayOf(
                pressedStateSet,
                focusedStateSet,
                nonEnabledStateSet,
                emptyStateSet
            )

            val stateColors = intArrayOf(
                color.toArgb(),
                color.toArgb(),
                color.toArgb(),
                color.toArgb()
            )
            val stateList = ColorStateList(states, stateColors)

            TextView(context).apply {
                // Uniform autosizing with default bounds scales the text to fit the view.
                setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM)
                setMaxLines(1)
                setTextColor(stateList)
            }
        },
        update = {
            it.text = text
        }
    )
}
