/*
 * Renders one editable entry of a phone list. Both callbacks get the position along with the
 * number, so the caller can tell equal numbers apart by index.
 */
package ru.ixsarix.wearcalls.presentation.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.wear.compose.material.Button
import androidx.wear.compose.material3.Text

/**
 * The number, which opens the editor, and a "-" button, which deletes it.
 */
@Composable
internal fun PhoneListChipLabel(
    onEdit: (Int, String) -> Unit,
    index: Int,
    entry: String,
    onDelete: (Int, String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text the width the button leaves, so a long number stays left of
        // the button.
        Text(text = entry, modifier = Modifier.weight(1f).clickable { onEdit(index, entry) })
        Button(onClick = { onDelete(index, entry) }) {
            Text("-")
        }
    }
}
