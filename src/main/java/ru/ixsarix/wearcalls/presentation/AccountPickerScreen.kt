/*
 * Shows a Wear OS scrolling list for picking one of several phone accounts or cancelling. Each
 * account becomes a chip with a watch or phone icon, chosen by its isWatch flag. The chip at
 * currentSelected gets a blue icon, and tapping a chip reports its list position through
 * onAccountSelected. The screen keeps no selection state, so the caller must redraw it with a new
 * currentSelected to move the highlight.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Watch
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.AutoCenteringParams
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.itemsIndexed
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.material.Chip
import androidx.wear.compose.material.ChipDefaults
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.Icon
import androidx.wear.compose.material3.Text

import ru.ixsarix.wearcalls.services.WCCallManager.PhoneAccountUi

@Composable
fun AccountPickerScreen(
    context: ComposeContext?,
    accounts: List<PhoneAccountUi>,
    currentSelected: Int = 0,
    onAccountSelected: (Int) -> Unit,
    onCancel: () -> Unit) {
    // One list state drives both the column's scrolling and the position indicator, keeping the
    // indicator in step with the list.
    val listState = rememberScalingLazyListState()
    Scaffold(vignette = { Vignette(vignettePosition = VignettePosition.TopAndBottom) },
        positionIndicator = { PositionIndicator(scalingLazyListState = listState) }) {
        // The spacer item sits at index 0, so account i is list item i+1; with currentSelected 0,
        // centering starts on item 1, the first account.
        ScalingLazyColumn(modifier = Modifier
            .fillMaxSize()
            .padding(8.dp), state = listState, autoCentering = AutoCenteringParams(currentSelected+1)) {
            item {
                Spacer(modifier = Modifier.fillMaxWidth().height(24.dp))
            }
            itemsIndexed(accounts) {idx, account ->
                Chip(modifier = Modifier.fillMaxWidth(),
                    icon = {
                        Icon(
                            imageVector = if(account.isWatch) Icons.Default.Watch else Icons.Default.PhoneAndroid,
                            tint = if(idx == currentSelected) Color.Blue else Color.White,
                            contentDescription = null,
                        )
                    }, label = { Text(account.label) },
                    colors = ChipDefaults.secondaryChipColors(),
                    onClick = {
                        onAccountSelected(idx)
                    })
            }
            // This trailing chip only calls onCancel. With an empty accounts list it is the only
            // chip shown.
            item {
                Chip(colors = ChipDefaults.secondaryChipColors(), icon = AccountPickerScreenSingletons.cancelIcon,
                    label = AccountPickerScreenSingletons.cancelText, onClick = {
                    onCancel()
                })
            }
        }
    }
}

@Preview
@Composable
fun AccountPickerPreview() {
    // The preview passes a null context, which AccountPickerScreen accepts as nullable.
    val accounts = listOf(PhoneAccountUi(0, "eSIM", "phone", true), PhoneAccountUi(1, "Phone", "connection", false) )
    AccountPickerScreen(context = null, accounts = accounts, currentSelected = 0, onAccountSelected = {}, onCancel = {})
}
