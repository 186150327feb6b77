/*
 * Shows one contact on a Wear OS screen: an avatar, the name, a chip for each phone number and a
 * back chip, in a ScalingLazyColumn inside a Scaffold that also draws the time and a position
 * indicator. One list state is shared by the column, the indicator and the rotary handler, so
 * turning the crown scrolls the same list the indicator tracks. Taps are not handled here: a
 * number chip passes its raw number to onPhoneClick, and the back chip calls onBack. A preview
 * renders the screen with a sample contact that has two numbers.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.filled.Work
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.items
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text
import kotlinx.coroutines.launch
import ru.ixsarix.wearcalls.ContactInfo

@Composable
fun ContactDetailsScreen(
    context: ComposeContext?,
    contact: ContactInfo,
    onPhoneClick: (String) -> Unit,
    onBack: () -> Unit
) {
    // The same state must drive both the column and the PositionIndicator, or the indicator would
    // not follow the scroll.
    val listState = rememberScalingLazyListState()
    // scrollBy is a suspend function and the rotary callback is not a coroutine, so the scroll is
    // launched from a scope tied to this composition, which is cancelled when the screen leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()

    Scaffold(
        timeText = { TimeText() },
        positionIndicator = { PositionIndicator(scalingLazyListState = listState) }
    ) {
        // Rotary events reach only a focused node, so focusable and requestFocusOnHierarchyActive
        // make the column take focus when this screen becomes active. AutoCenteringParams(0) lets
        // item 0, the avatar, be scrolled to the centre, and the 64dp top and bottom padding keeps
        // the first and last items clear of the round edge.
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .focusable()
                .requestFocusOnHierarchyActive()
                // the rotary crown scrolls the list
                .onRotaryScrollEvent { event ->
                    coroutineScope.launch {
                        // Each rotary event launches its own coroutine and scrolls by that event's
                        // vertical pixel delta.
                        listState.scrollBy(event.verticalScrollPixels)
                    }
                    // Returning true marks the event as consumed, so it is not passed on to parent
                    // nodes.
                    true
                },
            state = listState,
            contentPadding = PaddingValues(start = 8.dp, top = 64.dp, end = 8.dp, bottom = 64.dp),
            autoCentering = AutoCenteringParams(0)
        ) {
            // Exactly one of the two avatar branches adds an item, so the avatar is always item 0,
            // which the auto-centering targets. The placeholder is tinted with onSurface so it
            // follows the theme.
            if (contact.photo == null) item {
                Image(
                    imageVector = Icons.Default.Person,
                    colorFilter = ColorFilter.tint(MaterialTheme.colors.onSurface),
                    contentDescription = "Photo ",
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                )
            }

            if (contact.photo != null) {
                item {
                    // Color.Unspecified leaves the bitmap's own colours; with any other tint, Icon
                    // would recolour the whole photo in one colour.
                    Icon(
                        bitmap = contact.photo.asImageBitmap(),
                        contentDescription = "Photo ${contact.name}",
                        modifier = Modifier
                            .size(48.dp)
                            .clip(CircleShape),
                        tint = Color.Unspecified
                    )
                }
            }

            item {
                Text(
                    text = contact.name,
                    textAlign = TextAlign.Center
                )
            }

            // One chip is added per phone entry, in list order, and an empty list adds none. The
            // label is lowercased before matching, so "Work" or "WORK" gets the work icon, while
            // any other label, including an empty one, falls through to the generic phone icon.
            // The secondary line still shows the label as stored.
            items(
                items = contact.phones
            ) { phoneItem ->
                Chip(
                    modifier = Modifier.fillMaxWidth(),
                    colors = ChipDefaults.secondaryChipColors(),
                    label = {
                        Text(
                            text = phoneItem.phone,
                            fontSize = 12.sp,
                            maxLines = 2
                        )
                    },
                    icon = {
                        Icon(
                            imageVector = when (phoneItem.label.lowercase()) {
                                "mobile" -> Icons.Default.Smartphone
                                "home" -> Icons.Default.Home
                                "work" -> Icons.Default.Work
                                "watch" -> Icons.Default.Watch
                                else -> Icons.Default.Phone
                            },
                            tint = Color.White,
                            contentDescription = "Photo ${contact.name}",
                            modifier = Modifier
                                .size(ChipDefaults.LargeIconSize)
                                .clip(CircleShape)
                        )
                    },
                    secondaryLabel = {
                        Text(
                            text = phoneItem.label,
                            fontSize = 10.sp
                        )
                    },
                    onClick = { onPhoneClick(phoneItem.phone) }
                )
            }

            // The back chip is the last item, so it is reached only after scrolling past all the
            // numbers.
            item {
                Chip(
                    colors = ChipDefaults.secondaryChipColors(),
                    label = { Text("Back to contacts") },
                    icon = {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = "Back"
                        )
                    },
                    onClick = { onBack() }
                )
            }
        }
    }
}

/**
 * Renders on a small round Wear device with an opaque black background.
 */
@Preview(
    device = "id:wearos_small_round",
    showSystemUi = true,
    showBackground = true,
    backgroundColor = 0xff000000L
)
@Composable
fun ContactDetailsPreview() {
    // The two numbers are labelled work and home, so the preview shows two distinct icons from the
    // label match.
    val info = ContactInfo(
        1L,
        true,
        "Иван Иванович Иванов",
        listOf(
            ContactInfo.PhoneItem("1234567890", "work"),
            ContactInfo.PhoneItem("7999555555", "home")
        )
    )
    // The callbacks do nothing and the context is null, so tapping a chip in the preview has no
    // effect.
    ContactDetailsScreen(
        context = null,
        contact = info,
        onPhoneClick = {},
        onBack = {}
    )
}
