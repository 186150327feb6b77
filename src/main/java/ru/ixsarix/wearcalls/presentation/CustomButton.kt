/*
 * Builds the watch app's round, clickable Compose buttons. CustomButton draws a surface whose
 * height is the given size and whose width is that size times a ratio. The surface shows either a
 * one- or two-line text label or a single icon, and it reacts to taps and long presses with a
 * ripple. CallButton and CancelButton wrap it with an icon, white content and a green or red
 * container color taken from the optional ComposeContext.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material3.ButtonColors
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Text
import androidx.wear.compose.material3.ripple

import ru.ixsarix.wearcalls.R

/**
 * Width is size times widthRatio, so with the default ratio of 1.2 a 50.dp button is 60.dp wide.
 * onLongClick defaults to doing nothing.
 */
@Composable
fun CustomButton(
    text: String,
    altText: String = "",
    size: Dp = ComposeConfig.buttonSize,
    widthRatio: Float = 1.2f,
    shape: Shape = CircleShape,
    onClick: () -> Unit,
    onLongClick: () -> Unit = {},
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    icon: ImageVector? = null,
) {
    // remember keeps one interaction source across recompositions, so the ripple follows the same
    // press state instead of a new one each frame.
    val interactionSource = remember { MutableInteractionSource() }
    val indication = ripple()

    // clip is applied before combinedClickable so the ripple is drawn inside the shape rather than
    // across the square bounds.
    Surface(
        modifier = Modifier
            .height(size)
            .width(size * widthRatio)
            .padding(1.dp)
            .clip(shape)
            .combinedClickable(
                interactionSource = interactionSource,
                indication = indication,
                onClick = { onClick() },
                onLongClick = onLongClick
            ),
        shape = shape,
        color = colors.containerColor,
        tonalElevation = 2.dp,
        shadowElevation = 2.dp
    ) {
        Box(
            modifier = Modifier.padding(1.dp),
            contentAlignment = Alignment.Center
        ) {
            // A non-null icon wins over the text, which is then only used as the icon's content
            // description. The icon is sized from size / 2.dp, a plain Float turned back into dp,
            // so a 60.dp button gets a 30.dp icon.
            if (icon == null) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The label is 12sp when it stands alone and shrinks to 10sp when an altText
                    // line follows, which makes room for the second line.
                    Text(
                        text = text,
                        color = colors.contentColor,
                        modifier = Modifier.padding(0.dp),
                        fontSize = (if (altText.isEmpty()) 12 else 10).sp,
                    )
                    // An empty altText is the signal for no second line, which is the default.
                    if (altText.isNotEmpty())
                        Text(
                            text = altText,
                            color = colors.secondaryContentColor,
                            modifier = Modifier.padding(0.dp),
                            fontSize = 8.sp,
                        )
                }
            } else Icon(
                imageVector = icon,
                contentDescription = text,
                tint = colors.contentColor,
                // icon takes half of the button height
                modifier = Modifier.size((size / 2.dp).dp)
            )
        }
    }
}

/**
 * size can be overridden and defaults to the big button size.
 */
@Composable
fun CallButton(context: ComposeContext?,
               size: Dp = ComposeConfig.bigButtonSize,
               onClick: () -> Unit) {
    // A null context falls back to a fixed dark green; otherwise the green comes from the app's
    // color resource via ccColor.
    CustomButton(
        text = "Call",
        size = size,
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = context?.ccColor(R.color.green)
                ?: Color(0xFF007F00),
            contentColor = Color.White,
        ),
        icon = Icons.Default.Call,
    )
}

/**
 * Unlike CallButton, the size here is always the big button size, and a null context falls back to
 * a fixed dark red.
 */
@Composable
fun CancelButton(context: ComposeContext?,
                 onClick: () -> Unit) {
    CustomButton(
        text = "Cancel",
        size = ComposeConfig.bigButtonSize,
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(
            containerColor = context?.ccColor(R.color.red)
                ?: Color(0xFF7F0000),
            contentColor = Color.White,
        ),
        icon = Icons.Default.Cancel,
    )
}
