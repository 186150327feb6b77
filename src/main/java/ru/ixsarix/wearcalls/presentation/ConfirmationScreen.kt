/*
 * Shows a Wear alert with the icon, the message centred as its title, and a secondary "No" and a
 * primary "Yes" button. Each button only calls its callback, so the caller must drop the screen
 * from composition for the dialog to go away.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.ButtonDefaults
import androidx.wear.compose.material.Icon
import androidx.wear.compose.material.Text
import androidx.wear.compose.material.dialog.Alert

/**
 * Asks a yes/no question: "No" calls onDismissRequest, "Yes" calls onConfirmation.
 */
@Composable
fun ConfirmationScreen(
    context: ComposeContext?,
    icon: ImageVector,
    message: String,
    onDismissRequest: () -> Unit,
    onConfirmation: () -> Unit,
) {
    // Runs on every composition of this function, so a recomposition writes the line again; a null
    // context or ccLogger skips it.
    context?.ccLogger?.i("confirmation: $message")
    Alert(
        icon = { Icon(imageVector = icon, contentDescription = null) },
        title = { Text(text = message, textAlign = TextAlign.Center) },
        negativeButton = {
            Button(onClick = onDismissRequest, colors = ButtonDefaults.secondaryButtonColors()) { Text("No") }
        },
        positiveButton = {
            Button(onClick = onConfirmation) { Text("Yes") }
        },
    )
}
