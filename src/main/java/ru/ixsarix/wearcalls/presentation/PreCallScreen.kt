/*
 * Shows a Wear OS confirmation screen before a number is dialed. It displays the time, the contact
 * name and phone label (or the bare number), the phone account that will place the call, and
 * cancel and call buttons. The contact comes from the argument, or is looked up once by number,
 * and is kept across recompositions. Choosing an account and placing the call are left to the
 * caller's callbacks, and the preview feeds sample data with a null context.
 */
package ru.ixsarix.wearcalls.presentation

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SimCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.rotary.onRotaryScrollEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.rememberScalingLazyListState
import androidx.wear.compose.foundation.requestFocusOnHierarchyActive
import androidx.wear.compose.material.PositionIndicator
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material3.ButtonDefaults
import androidx.wear.compose.material3.Text

import kotlinx.coroutines.launch

import ru.ixsarix.wearcalls.ContactInfo
import ru.ixsarix.wearcalls.ContactsManager
import ru.ixsarix.wearcalls.services.WCCallManager

@Composable
fun PreCallScreen(
    context: ComposeContext?,
    number: String, 
    contact: ContactInfo? = null,
    accounts: List<WCCallManager.PhoneAccountUi>,
    currentAccount: Int = 0,
    onSelectAccount: (() -> Unit),
    onCall: (String) -> Unit,
    onCancel: () -> Unit

) {
	
	// Use remember to keep the state across recompositions
    val contactState = remember { mutableStateOf(contact ?: ContactsManager.getContactByPhone(number)) }
    
	// The column and the position indicator share this state, so the indicator follows both touch
	// and rotary scrolling.
	val listState = rememberScalingLazyListState()
	val scope = rememberCoroutineScope()
	
	// The vignette slot gets an empty lambda, so no vignette is drawn.
	Scaffold(vignette = { }, positionIndicator = ({ PositionIndicator(scalingLazyListState = listState) })) {
	// The list is made focusable and takes focus because rotary events are delivered only to the
	// focused node.
	ScalingLazyColumn(
		modifier = Modifier
			.fillMaxSize()
			.focusable() // Делаем список фокусируемым
			.requestFocusOnHierarchyActive() // Захватываем фокус, если он находится в иерархии
			.onRotaryScrollEvent {
				// scrollBy suspends, so each rotary event starts its own coroutine in the
				// composition scope.
				scope.launch {
					listState.scrollBy(it.verticalScrollPixels)
				}
				// Returning true marks the rotary event as consumed.
				true
			},
        state = listState,
        contentPadding = PaddingValues(start = 8.dp, top = 64.dp, end = 8.dp, bottom = 64.dp)
	) {
		// Chrono Text
		item() {
            ChronoText()
            Spacer(Modifier.size(4.dp))
        }
		item {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Reading the state value here makes this item recompose whenever the stored
                // contact changes.
                val currentContact = contactState.value
                if (currentContact != null) {
                    Text(
                        text = currentContact.name,
                        textAlign = TextAlign.Center
                    )
                    // Matching uses exact string equality. In the preview, "7999555555" matches
                    // the "home" entry and "(home)" is shown, but the same number written in
                    // another format would find no entry and show no label.
                    val phoneItem = currentContact.phones.find { it.phone == number }
                    val label = phoneItem?.label ?: ""
                    if (label.isNotEmpty()) {
                        Text(
                            text = "($label)",
                            textAlign = TextAlign.Center
                        )
                    }
                } else {
                    // With no contact resolved, the raw number is the only identification shown.
                    Text(
                        text = number
                    )
                }
            }
		}
		item() {
            // With no accounts, only this warning is shown in place of the account row; the cancel
            // and call buttons below are still rendered.
            if (accounts.isEmpty()) {
                Text(
                    text = "no phone accounts",
                    color = Color.Red
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Spacer(Modifier.size(8.dp))
                    Text(text = "Call via")
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // getOrNull keeps an out-of-range index from throwing. For example,
                        // currentAccount 2 with two accounts shows "?".
                        Text(text = accounts.getOrNull(currentAccount)?.label ?: "?")
						Spacer(Modifier.size(8.dp))
						// The button only reports the request. The caller must supply a new
						// currentAccount for the label to change.
						CustomButton("Select account", size = ComposeConfig.buttonSize, icon = Icons.Default.SimCard, onClick = { onSelectAccount() }, colors = ButtonDefaults.buttonColors(Color.LightGray))
                    }
                    Spacer(Modifier.size(8.dp))
                }
            }
        }
		item {
			Row {
				CancelButton(context = context, onClick = onCancel)
				// The call is placed with the number passed to the screen, not with a number taken
				// from the contact.
				CallButton(context = context, onClick = { onCall(number) })
			}
		}
	}
	}
}

@Composable
@Preview
fun PreCallPreview() {
    val contact = ContactInfo(
        id = 0,
        starred = true,
        name = "Василий Алибабаевич Коротышка",
        phones = listOf(
            ContactInfo.PhoneItem("1234567890", "mobile"),
            ContactInfo.PhoneItem("7999555555", "home")
        )
    )
    val accounts = listOf(
        WCCallManager.PhoneAccountUi(index = 0, label = "eSIM", pkg = "phone", isWatch = true),
        WCCallManager.PhoneAccountUi(index = 1, label = "Phone", pkg = "connection", isWatch = false)
    )
    // The second sample phone matches the number, so the preview shows the name with "(home)" and
    // the "eSIM" account at index 0.
    PreCallScreen(null, "7999555555", contact, accounts, onSelectAccount = {}, onCall = {}, onCancel = {})
}
