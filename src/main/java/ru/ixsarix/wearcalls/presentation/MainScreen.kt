/*
 * Renders the watch home screen: Dialer and Contacts buttons on top, a Settings button at the
 * bottom, and a middle area whose content depends on the app's role status and the call count.
 * Navigation goes out only through onAction, while the two role prompts start system activities
 * through result launchers and update local state from their results. The dialer and caller-id
 * flags are read once when the screen is first composed and afterwards change only through those
 * launcher results. The call count is observed from CallLogManager, so the middle area recomposes
 * when it changes. A null context is accepted, and every context-derived value then falls back to
 * a default.
 */
package ru.ixsarix.wearcalls.presentation

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.SecurityUpdateWarning
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.TimeText
import androidx.wear.compose.material3.Button
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text
import ru.ixsarix.lib.Platform
import ru.ixsarix.wearcalls.CallLogManager
import ru.ixsarix.wearcalls.ContactsManager
import ru.ixsarix.wearcalls.R

@Composable
fun MainScreen(
    context: ComposeContext?,
    onAction: (ComposeContext.Action) -> Unit
) {
    // The remember block runs only on first composition, so a role granted outside this screen is
    // not picked up until the composable leaves and re-enters composition. With a null context the
    // flag is false, so the preview shows the dialer prompt.
    val isDefaultDialer = remember { mutableStateOf(context?.appContext?.let { Platform.isDefaultDialer(it) } ?: false) }
    val isDefaultCallerId = remember { mutableStateOf(context?.appContext?.let { Platform.isDefaultCallerId(it) } ?: false) }
    // Only RESULT_OK marks the dialer role as granted. Any other result code leaves the prompt
    // visible. On success, contacts and the call log are requested, each tagged with the
    // "defaultDialer" source.
    val dialerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        context?.ccLogger?.i("dialerLauncher result: ${result}")
        if (result.resultCode == Activity.RESULT_OK) {
            isDefaultDialer.value = true
            ContactsManager.getContacts(src = "defaultDialer")
            CallLogManager.getCalls(src = "defaultDialer")
        }
    }
    // This mirrors the dialer launcher but starts no data loads, and only RESULT_OK clears the
    // caller-id prompt.
    val callerIdLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        context?.ccLogger?.i("callerIdLauncher result: ${result}")
        if (result.resultCode == Activity.RESULT_OK) {
            isDefaultCallerId.value = true
        }
    }

    // Collecting the StateFlow into Compose state makes the "No calls" versus call-log choice
    // below update whenever CallLogManager publishes a new count.
    val callsCount = CallLogManager.callsCount.collectAsState()
    // The fallback colors apply when the context is null, as in the preview, or when ccColor
    // yields null.
    val colors = ButtonDefaults.buttonColors(
        containerColor = context?.ccColor(R.color.primary)
            ?: Color(0xFF004080),
        contentColor = context?.ccColor(R.color.accent)
            ?: Color(0xFFF0D000),
    )
    // shared by the "set as default" prompts
    val warningColors = ButtonDefaults.buttonColors(
        containerColor = Color.LightGray,
        contentColor = Color.Red,
    )
    Scaffold(
        timeText = { TimeText() },
    ) {
        Column (
            modifier = Modifier
                .fillMaxSize()
                .padding(8.dp, 8.dp, 8.dp, 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp, 16.dp, 8.dp, 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CustomButton(
                    text = "Dialer",
                    size = ComposeConfig.bigButtonSize,
                    onClick = { onAction(ComposeContext.Action.Dialer) },
                    colors = colors,
                    icon = Icons.Filled.Dialpad
                )
                Spacer(modifier = Modifier.size(8.dp))
                CustomButton(
                    text = "Contacts",
                    size = ComposeConfig.bigButtonSize,
                    onClick = { onAction(ComposeContext.Action.Contacts) },
                    colors = colors,
                    icon = Icons.Filled.Contacts
                )
            }
            // The weight makes this row take all height left between the top and bottom rows. The
            // branches form a priority chain: dialer prompt, then caller-id prompt, then the
            // call-log button, then "No calls". For example, with the dialer role granted,
            // caller-id not granted and five calls, only the caller-id prompt shows.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .weight(1f),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (!isDefaultDialer.value) {
                    // If activityContext is null or no intent is returned, the safe-call chain
                    // stops and the click does nothing apart from the log line.
                    Button(
                        onClick = {
                            context?.ccLogger?.i("click: default dialer")
                            context
                                ?.activityContext
                                ?.let { Platform.getIntentForDefaultDialer(it) }
                                ?.let { dialerLauncher.launch(it) }
                        },
                        modifier = Modifier.fillMaxSize(),
                        colors = warningColors
                    ) {
                        Icon(
                            imageVector = Icons.Default.SecurityUpdateWarning,
                            contentDescription = null,
                        )
                        // The weight lets the text take the row width left beside the icon. Its
                        // size starts at 18sp and may shrink to 8sp so the message fits in two
                        // lines.
                        AutoSizeText(
                            "Set as default dialer!",
                            modifier = Modifier.weight(1f),
                            color = warningColors.contentColor,
                            initialFontSize = 18.sp,
                            minFontSize = 8.sp,
                            maxLines = 2,
                        )
                    }
                }
                else if (!isDefaultCallerId.value) {
                    // This branch is reached only after the dialer flag is true, so the two
                    // prompts never appear at the same time.
                    Button(
                        onClick = {
                            context?.ccLogger?.i("click: default callerId")
                            context
                                ?.activityContext
                                ?.let { Platform.getIntentForDefaultCallerId(it) }
                                ?.let { callerIdLauncher.launch(it) }
                        },
                        modifier = Modifier.fillMaxSize(),
                        colors = warningColors,
                    ) {
                        Icon(
                            imageVector = Icons.Default.SecurityUpdateWarning,
                            contentDescription = null,
                        )
                        AutoSizeText(
                            "Set as default CallerId!",
                            modifier = Modifier.weight(1f),
                            color = warningColors.contentColor,
                            initialFontSize = 18.sp,
                            minFontSize = 8.sp,
                            maxLines = 2,
                        )
                    }
                }
                else if (callsCount.value > 0) {
                    // The button body is supplied whole by CallLogScreenSingletons.callsHeaderText
                    // instead of being built here, and clicking it routes through onAction like
                    // the other navigation buttons.
                    Button(
                        onClick = {
                            onAction(ComposeContext.Action.CallLog)
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.LightGray,
                        ),
                        content = CallLogScreenSingletons.callsHeaderText,
                    )
                }
                else {
                    Text("No calls")
                }
            }
            // Unlike the middle row, this row has no weight, so it keeps its natural height at the
            // bottom of the column.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp, 8.dp, 8.dp, 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                CustomButton(
                    text = "Settings",
                    size = ComposeConfig.bigButtonSize,
                    onClick = { onAction(ComposeContext.Action.Settings) },
                    colors = colors,
                    icon = Icons.Filled.Settings
                )
            }
        }
    }
}

@Preview
@Composable
fun MainPreview() {
    // With a null context, every context-based value uses its fallback, launcher callbacks only
    // skip logging, and onAction ignores clicks, so the preview needs no Android services.
    MainScreen(context = null, onAction = { _ -> })
}
