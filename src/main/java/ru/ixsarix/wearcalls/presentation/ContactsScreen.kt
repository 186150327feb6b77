/*
 * Shows a Wear OS contacts screen in three states: a grant-permission button while READ_CONTACTS
 * is not granted, a lone Back button when the granted list is empty, and otherwise a
 * rotary-scrollable list of contact chips ending in a Back chip. ContactsScreen reads the
 * permission flag and the contacts from ContactsManager and passes them to ContactsScreenUi.
 * ContactsScreenUi copies both into remembered state, so after the first composition only the
 * permission launcher callback changes which state is shown. A preview renders the UI with sample
 * contacts and no permission.
 */
package ru.ixsarix.wearcalls.presentation

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text
import androidx.wear.compose.ui.tooling.preview.WearPreviewDevices
import kotlinx.coroutines.launch
import ru.ixsarix.wearcalls.ContactInfo
import ru.ixsarix.wearcalls.ContactsManager

/**
 * Keeps the permission flag in remembered state from the first composition, but reads the contacts
 * from ContactsManager again on every recomposition, then leaves all drawing to ContactsScreenUi.
 */
@Composable
fun ContactsScreen(context: ComposeContext?,contacts: List<ContactInfo>, onContactClick: (ContactInfo) -> Unit, onBack: () -> Unit) {

    // Check contacts permission state
    var hasPermission by remember { mutableStateOf(ContactsManager.hasContactsPermission) }
    // The list passed to ContactsScreenUi is read from ContactsManager.getContacts() each time this
    // recomposes, not taken from the contacts parameter.
    val currentContacts = ContactsManager.getContacts()

    ContactsScreenUi(context,hasPermission,currentContacts,onContactClick,onBack)
}

/**
 * Branches first on the permission flag and then on whether the list is empty, so the grant button
 * wins even when the list is also empty.
 */
@Composable
fun ContactsScreenUi(context: ComposeContext?,hasContactsPermission : Boolean,contacts: List<ContactInfo>, onContactClick: (ContactInfo) -> Unit, onBack: () -> Unit) {

    // remember has no keys, so new argument values on later recompositions do not replace these
    // two states; only the launcher callback below writes them.
    var hasPermission by remember { mutableStateOf(hasContactsPermission) }
    var contactList by remember { mutableStateOf(contacts) }

    // Runs on every recomposition and logs only when both context and its ccLogger are non-null.
    context?.ccLogger?.i("has contacts permission: $hasPermission")
    // One list state is shared by the PositionIndicator, the ScalingLazyColumn and the rotary
    // handler, so the indicator follows scrolling from both touch and crown.
    val listState = rememberScalingLazyListState()
    // scrollBy is a suspend function and the rotary callback is not, so scrolling has to be
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()

    // Launcher for permission request
    val requestPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        hasPermission = isGranted
        // Reload contacts
        ContactsManager.getContacts("Contacts")
        // The result of the one-argument call is discarded and only the no-argument call's list is
        // stored. Writing this state together with hasPermission recomposes the screen into either
        // the empty branch or the list branch.
        contactList = ContactsManager.getContacts()
    }

    Scaffold(
        vignette = { Vignette(vignettePosition = VignettePosition.TopAndBottom) },
        positionIndicator = { PositionIndicator(scalingLazyListState = listState) }
    ) {

        // With permission denied in the launcher, hasPermission stays false and this button
        // remains, so the user can ask again.
        if (!hasPermission) {
            // Screen for permission request
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Button(
                    onClick = {
                        context?.ccLogger?.i("click: request contacts permission")
                        if (context?.activityContext != null) {
                            // With a null context or a null activityContext the click only tries
                            // to log and no request is made, which is what happens in the preview.
                            requestPermissionLauncher.launch(Manifest.permission.READ_CONTACTS)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.LightGray, contentColor = Color.Red),
                    content = {
                        Text(
                            text = "Grant permission",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )
            }
        } else if (contactList.isEmpty()){
            // Reached only with permission granted and zero contacts, so the user can still leave
            // the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Button(
                    onClick = { onBack() },
                    modifier = Modifier.fillMaxWidth().align(Alignment.CenterHorizontally),
                    colors = ButtonDefaults.buttonColors(containerColor = Color.LightGray),
                    content = {
                        Text(
                            text = "Back",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                )
            }
        } else {
            // List of contacts
            val rotaryModifier = Modifier
                .fillMaxSize()
                .focusable()
                .requestFocusOnHierarchyActive()
                .onRotaryScrollEvent { event ->
                    scope.launch {
                        // The scroll runs asynchronously, but the handler still returns true
                        // straight away, which marks the rotary event as consumed.
                        listState.scrollBy(event.verticalScrollPixels)
                    }
                    true
                }

            // The 64 dp top and bottom padding, together with auto-centering on item 0, places the
            // header in the middle of the round screen when the list first opens.
            ScalingLazyColumn(
                modifier = rotaryModifier,
                state = listState,
                contentPadding = PaddingValues(start = 8.dp, top = 64.dp, end = 8.dp, bottom = 64.dp ),
                autoCentering = AutoCenteringParams(itemIndex = 0)
            )
            {
                item{ListHeader()}
                // The header occupies the first row, so contact index i is shown as list row i +
                // 1.
                items(contactList.size) { index ->
                    val contact = contactList[index]

                    // A contact with no phones gets an empty secondary label instead of null.
                    var contactPhone = contact.phones.firstOrNull()?.phone ?: ""

                    // For example, phones "1234567890" and "7999555555" give the label "1234567890
                    // >", while a single phone is shown with no marker.
                    if(contact.phones.size > 1) contactPhone = "$contactPhone >"

                    Chip(
                        label = { Text(text = contact.name, fontSize = 12.sp, maxLines = 3) },
                        onClick = { onContactClick(contact) },
                        modifier = Modifier.fillMaxWidth(),
                        secondaryLabel = { Text(text = contactPhone, fontSize = 10.sp, maxLines = 2) },
                        icon = {
                            if (contact.photo != null){
                                // The bitmap is clipped to a circle at the large chip icon size,
                                // and Color.Unspecified keeps the photo's own colours instead of
                                // tinting it.
                                Icon(
                                    bitmap = contact.photo.asImageBitmap(),
                                    contentDescription = "Photo ${contact.name}",
                                    modifier = Modifier
                                        .size(ChipDefaults.LargeIconSize)
                                        .clip(CircleShape),
                                    tint = Color.Unspecified
                                )
                            } else {
                                // A generic account icon at the same size keeps chips with and
                                // without photos aligned.
                                Icon(
                                    imageVector = Icons.Default.AccountCircle,
                                    contentDescription = "No photo",
                                    modifier = Modifier.size(ChipDefaults.LargeIconSize)
                                )
                            }
                        },
                        colors = ChipDefaults.secondaryChipColors()
                    )
                }
                // The Back chip is the last item, so it is reached by scrolling past every
                // contact.
                item {
                    Chip(
                        label = { Text(text = "Back") },
                        onClick = { onBack() },
                        icon = {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "Back"
                            )
                        },
                        colors = ChipDefaults.secondaryChipColors()
                    )
                }
            }
        }
    }
}

/**
 * The preview passes a null context and false for the permission, so it draws the grant-permission
 * button and never lists the two sample contacts.
 */
@WearPreviewDevices
@Composable fun ContactsPreview() {
    val contacts = listOf(
        ContactInfo(
            1, true, "Иван Иванович Иванов", listOf(ContactInfo.PhoneItem("1234567890", "work"), ContactInfo.PhoneItem("7999555555", "home"))
        ),
        ContactInfo(
            1, false, "Пётр Петрович Петров", listOf(ContactInfo.PhoneItem("79091234567", "mobile"))
        )
    )

    ContactsScreenUi(null,false,contacts , {}, {})
}

@Composable
private fun ListHeader() {
    // The fully qualified name calls the library ListHeader instead of this private function of
    // the same name.
    androidx.wear.compose.material3.ListHeader { Text(text = "Contacts") }
}
