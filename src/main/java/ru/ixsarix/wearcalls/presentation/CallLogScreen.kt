/*
 * Shows a watch screen listing recent calls, or a prompt to become the default dialer when the app
 * is not. CallLogScreen reads the dialer status, call-log permission and call list from shared
 * singletons and hands them to CallLogScreenUi, which holds the UI state and picks one of three
 * layouts: the dialer prompt, a lone back button for an empty list, or a scrollable list of call
 * chips. Accepting the dialer request flips the remembered state, which switches the screen to one
 * of the other two layouts, and starts a contacts and calls reload. The preview renders
 * CallLogScreenUi without a context.
 */
package ru.ixsarix.wearcalls.presentation

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallMade
import androidx.compose.material.icons.automirrored.filled.CallMissed
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.QuestionMark
import androidx.compose.material.icons.filled.SecurityUpdateWarning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.ScalingLazyListState
import androidx.wear.compose.foundation.lazy.items
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.ListHeader
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text
import androidx.wear.compose.ui.tooling.preview.WearPreviewDevices
import androidx.wear.compose.ui.tooling.preview.WearPreviewFontScales
import kotlinx.coroutines.launch
import ru.ixsarix.lib.Platform
import ru.ixsarix.lib.toStringLocal
import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.CallInfo
import ru.ixsarix.wearcalls.CallLogManager
import ru.ixsarix.wearcalls.ContactsManager

@Composable
fun CallLogScreen(
    context: ComposeContext?,
    onCallClick: (CallInfo) -> Unit,
    onBack: () -> Unit,
) {
    // Permission only counts when the app is also the default dialer, so a granted permission
    // alone yields false here.
    val isDefaultDialer = Platform.isDefaultDialer(AppApp.instance)
    val hasCallLogPermission = isDefaultDialer && CallLogManager.hasCallLogPermission
    val calls = CallLogManager.calls
    // The calls list is read once per composition of this function and passed down as a plain
    // list.
    CallLogScreenUi(context, hasCallLogPermission, calls, onCallClick, onBack)
}

/**
 * Kept apart from CallLogScreen so it can run with a null context and fixed data, as the preview
 * does.
 */
@Composable
fun CallLogScreenUi(
    context: ComposeContext?,
    hasCallLogPermission: Boolean,
    calls: List<CallInfo>,
    onCallClick: (CallInfo) -> Unit,
    onBack: () -> Unit,
) {
    // Worked once per composition lifetime: with a null context, or a null appContext, the elvis
    // gives false, so the prompt layout is shown. This recomputes the status from
    // context.appContext and does not take the value CallLogScreen worked out.
    val isDefaultDialer = remember { mutableStateOf(context?.appContext?.let { Platform.isDefaultDialer(it) } ?: false) }
    // Seeded from the parameter only on first composition. Because remember has no key, a later
    // different argument does not reach this state.
    val hasCallLogPermissionState = remember { mutableStateOf(hasCallLogPermission) }

    // Runs on every recomposition, so this line can repeat in the log.
    context?.ccLogger?.i("has contacts permission: ${hasCallLogPermissionState.value}")

    val scalingLazyListState: ScalingLazyListState = rememberScalingLazyListState()
    val coroutineScope = rememberCoroutineScope()

    // Registered during composition so its callback survives the trip out to the system
    // dialer-role screen and back.
    val dialerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            context?.ccLogger?.i("dialerLauncher result: $result")
            if (result.resultCode == Activity.RESULT_OK) {
                // Any result code other than RESULT_OK leaves the state false, so the prompt stays
                // on screen for another try.
                isDefaultDialer.value = true
                // Both reloads are tagged "defaultDialer". They start only after the role is
                // granted, since calls are read only with dialer status.
                ContactsManager.getContacts("defaultDialer")
                CallLogManager.getCalls("defaultDialer")
            }
        },
    )

    // The result only writes hasCallLogPermissionState. A denial stores false.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { isGranted -> hasCallLogPermissionState.value = isGranted },
    )

    // Shared by the prompt button and by its AutoSizeText, which reads contentColor so the text
    // matches the red icon tint.
    val buttonColors = ButtonDefaults.buttonColors(
        containerColor = Color.LightGray,
        contentColor = Color.Red
    )

    Scaffold(
        timeText = {
        },
        positionIndicator = { PositionIndicator(scalingLazyListState) }
    ) {
        // Reads the remembered state, not the parameter, so a successful dialerLauncher result
        // recomposes straight past this branch.
        if (!isDefaultDialer.value) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Button(
                    onClick = {
                        context?.ccLogger?.i("click: default dialer")

                        context?.activityContext?.let {
                            // Needs an activity context to build the intent. When activityContext
                            // is null the click only logs and nothing launches.
                            dialerLauncher.launch(Platform.getIntentForDefaultDialer(it))
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    colors = buttonColors,
                ) {
                    Icon(
                        imageVector = Icons.Filled.SecurityUpdateWarning,
                        contentDescription = null
                    )
                    // weight(1f) works because Button content is a RowScope. It gives the text
                    // whatever width the icon leaves, starting at 18 sp with 8 sp as the floor.
                    AutoSizeText(
                        text = "Set as default dialer!",
                        color = buttonColors.contentColor,
                        initialFontSize = 18.sp,
                        minFontSize = 8.sp,
                        maxLines = 2,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // Leaves the Scaffold content lambda early so the empty-state and list layouts below
            // are never composed alongside the prompt.
            return@Scaffold
        }

        // Reached only as default dialer. An empty list gets a single back button instead of a
        // list holding just a header.
        if (calls.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Button(
                    onClick = { onBack() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.CenterHorizontally),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color.LightGray,
                    ),
                ) {
                    Text(
                        text = "back",
                        textAlign = TextAlign.Center,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.wrapContentHeight()
                    )
                }
            }

            return@Scaffold
        }

        // focusable plus requestFocusOnHierarchyActive give this column focus, which it needs
        // before rotary crown events are delivered to onRotaryScrollEvent.
        ScalingLazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .focusable()
                .requestFocusOnHierarchyActive()
                .onRotaryScrollEvent {
                    // Each rotary event starts its own coroutine because scrollBy suspends and the
                    // event callback cannot.
                    coroutineScope.launch {
                        scalingLazyListState.scrollBy(it.verticalScrollPixels)
                    }
                    // Returning true marks the event consumed so it does not travel on to parent
                    // handlers.
                    true
                },
            autoCentering = AutoCenteringParams(itemIndex = 0),
            state = scalingLazyListState,
            contentPadding = PaddingValues(
                start = 8.dp,
                top = 64.dp,
                end = 8.dp,
                bottom = 64.dp,
            ),
        ) {
            // Index 0 is this header, which autoCentering centres on first display. The 64 dp top
            // and bottom padding give room to scroll the first and last items to the middle.
            item { ListHeader { Text(text = "Call log") } }

            // Each chip shows the contact name when a contact is attached and falls back to the
            // raw number otherwise. The secondary label shows the date formatted through
            // toStringLocal.
            items(calls) { item ->
                Chip(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = { onCallClick(item) },
                    label = {
                        Text(
                            text = if (item.contact != null) item.contact.name else item.number,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 2
                        )
                    },
                    colors = ChipDefaults.secondaryChipColors(),
                    icon = {
                        Box(Modifier.size(24.dp), contentAlignment = Alignment.TopStart) {
                            // Smart cast after the null check lets item.contact.photo be used
                            // without further checks. Tint Unspecified draws the bitmap in its own
                            // colours instead of a single-colour fill.
                            if (item.contact?.photo != null) {
                                Icon(
                                    bitmap = item.contact.photo.asImageBitmap(),
                                    contentDescription = "Photo ${item.contact.name}",
                                    modifier = Modifier
                                        .size(ChipDefaults.LargeIconSize)
                                        .clip(CircleShape),
                                    tint = androidx.compose.ui.graphics.Color.Unspecified
                                )
                            } else {
                                Icon(
                                    imageVector = Icons.Filled.AccountCircle,
                                    contentDescription = "Photo",
                                    modifier = Modifier.size(ChipDefaults.LargeIconSize),
                                )
                            }

                            // status
                            val iconStatus = when (item.type) {
                                // Rejected and Blocked share the Close icon and, below, the red
                                // background. Any type not listed here falls to the question mark
                                // on gray.
                                CallInfo.Type.Incoming -> Icons.AutoMirrored.Filled.CallReceived
                                CallInfo.Type.Outgoing -> Icons.AutoMirrored.Filled.CallMade
                                CallInfo.Type.Missed -> Icons.AutoMirrored.Filled.CallMissed
                                CallInfo.Type.Rejected -> Icons.Filled.Close
                                CallInfo.Type.Blocked -> Icons.Filled.Close
                                else -> Icons.Filled.QuestionMark
                            }

                            // Outgoing is the only colour taken from resources, so it needs the
                            // composable colorResource call and cannot be a constant.
                            val iconStatusBackground = when (item.type) {
                                CallInfo.Type.Incoming -> androidx.compose.ui.graphics.Color.Blue
                                CallInfo.Type.Outgoing -> colorResource(ru.ixsarix.wearcalls.R.color.green)
                                CallInfo.Type.Missed -> androidx.compose.ui.graphics.Color.Magenta
                                CallInfo.Type.Rejected -> androidx.compose.ui.graphics.Color.Red
                                CallInfo.Type.Blocked -> androidx.compose.ui.graphics.Color.Red
                                else -> androidx.compose.ui.graphics.Color.Gray
                            }

                            // A 10 dp badge pinned to the bottom-end corner of the 24 dp box,
                            // overlapping the avatar. Background is applied before padding, so the
                            // circle fills the full 10 dp while the glyph sits 1 dp inside it.
                            Icon(
                                modifier = Modifier
                                    .size(10.dp)
                                    .align(Alignment.BottomEnd)
                                    .background(iconStatusBackground, shape = CircleShape)
                                    .padding(1.dp),
                                imageVector = iconStatus,
                                contentDescription = "Status"
                            )
                        }
                    },
                    secondaryLabel = {
                        Text(
                            text = item.date.toStringLocal(),
                            fontSize = 10.sp,
                            overflow = TextOverflow.Ellipsis,
                            softWrap = true,
                            maxLines = 1,
                            color = androidx.compose.ui.graphics.Color.LightGray
                        )
                    }
                )
            }

            // Back is the last list item, so the user reaches it by scrolling past every call. The
            // empty icon slot keeps the chip's layout while showing no icon.
            item {
                Chip(
                    onClick = { onBack() },
                    label = {
                        Text(
                            text = "back",
                            textAlign = TextAlign.Center
                        )
                    },
                    icon = {
                    },
                    colors = ChipDefaults.secondaryChipColors(),
                )
            }
        }
    }
}

@WearPreviewDevices
@WearPreviewFontScales
@Composable
fun CallLogPreview() {
    // With a null context, isDefaultDialer starts false. The previews therefore show the
    // default-dialer prompt, not the empty-list back button that this empty list would otherwise
    // produce.
    val items = listOf<CallInfo>()
    CallLogScreenUi(
        context = null,
        hasCallLogPermission = true,
        calls = items,
        onCallClick = { },
        onBack = { },
    )
}
