/*
 * Shows the in-call screen: the contact photo or a direction label, the contact name or raw
 * number, a status line, and answer and hang-up buttons. CallScreen reads live call state and
 * duration from WCCallManager, looks up the contact once, and runs a 60-second countdown that
 * closes the host Activity while the call is not active. It passes all of this to the stateless
 * CallScreenUI. CallScreenUI turns button taps into WCCallManager.answer or disconnect calls
 * before invoking the callbacks it was given.
 */
package ru.ixsarix.wearcalls.presentation

import android.app.Activity
import android.telecom.Call
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Scaffold
import androidx.wear.compose.material.Vignette
import androidx.wear.compose.material.VignettePosition
import androidx.wear.compose.material3.Text
import kotlinx.coroutines.delay
import ru.ixsarix.lib.duration2string
import ru.ixsarix.wearcalls.ContactInfo
import ru.ixsarix.wearcalls.ContactsManager
import ru.ixsarix.wearcalls.services.WCCallManager
import ru.ixsarix.wearcalls.toBitmap

/**
 * Owns the screen's state and lifecycle. It closes the Activity when the call disconnects, when
 * the hang-up button is tapped, or when the countdown reaches zero.
 */
@Composable
fun CallScreen(context: ComposeContext?) {
    // Each new value from these flows recomposes the screen, which also re-triggers the callState
    // effect below.
    val callState by WCCallManager.callState.collectAsState()
    val callDuration by WCCallManager.callDuration.collectAsState()

    // Read from WCCallManager only once, when first composed. Later changes to the manager's value
    // are not picked up.
    val callIsWatch by remember { mutableStateOf<Boolean?>(WCCallManager.callIsWatch) }

    // Seconds left before the screen closes itself; every change of callState resets it to 60.
    var timeLeft by remember { mutableIntStateOf(60) }

    // The contact lookup uses the number known at first composition and is not repeated on
    // recomposition.
    val contact by remember { mutableStateOf(ContactsManager.getContactByPhone(WCCallManager.callNumber)) }

    val localContext = LocalContext.current

    // Keyed on callState, so this runs once for each distinct state value.
    LaunchedEffect(callState) {
        context?.ccLogger?.i("callState: ${WCCallManager.callStateToString(callState)}")
        // The cast makes this a no-op when the context is not an Activity, such as in a preview.
        if (callState == Call.STATE_DISCONNECTED) {
            (localContext as? Activity)?.finish()
        }

        // A fresh countdown starts for each new state. If timeLeft was already 60, its effect is
        // not restarted, because the key is unchanged.
        timeLeft = 60

    }

    // Count down while the call is not active; close the screen when time runs out
    LaunchedEffect(timeLeft) {
        // Once the count has hit zero, the finish request has already been made, so no further
        // ticks are scheduled.
        if (timeLeft <= 0) return@LaunchedEffect
        // Decrementing timeLeft changes this effect's key, so the running coroutine is cancelled
        // at its next delay and a new one starts. In practice, each launch performs at most one
        // tick. For example, while ringing, 60 falls by one per second and the Activity is
        // finished 60 seconds after the last state change.
        delay(1000)
        while (true) {
            // callState is read through its State here, so this sees the current value rather than
            // the one at launch. An active call freezes the count without ending the loop.
            if (callState != Call.STATE_ACTIVE) {
                timeLeft--
                if (timeLeft <= 0) {
                    (localContext as? Activity)?.finish()
                }
            }
            if (timeLeft <= 0) return@LaunchedEffect
            delay(1000)
        }
    }

    val callDirection = WCCallManager.callDirection
    val callNumber = WCCallManager.callNumber


    val onAnswer = remember {
        {


        }
    }

    // Re-created only when the composition's Context changes.
    val onCancel: () -> Unit = remember(localContext) {
        {
            (localContext as? Activity)?.finish()
        }
    }

    CallScreenUI(
        context = context,
        callDirection = callDirection,
        callNumber = callNumber,
        callIsWatch = callIsWatch,
        contact = contact,
        timeLeft = timeLeft,
        callState = callState,
        callDuration = callDuration,
        onAnswer = onAnswer,
        onCancel = onCancel,
    )

}

/**
 * Stateless layout driven entirely by its parameters, apart from the button handlers, which call
 * WCCallManager directly.
 */
@Composable
fun CallScreenUI(
    context: ComposeContext?,
    callDirection: Int,
    callNumber: String,
    callIsWatch: Boolean?,
    contact: ContactInfo?,
    timeLeft: Int,
    callState: Int,
    callDuration: Long,
    onAnswer: () -> Unit,
    onCancel: () -> Unit,
) {
    Scaffold(
        vignette = { Vignette(vignettePosition = VignettePosition.TopAndBottom) },
    ) {

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(start = 8.dp, top = 16.dp, end = 8.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,

            ) {

            // The photo takes the place of the "Call from"/"Call to" label, so only one of them is
            // shown.
            if (contact?.photo == null) Text("Call from".takeIf { callDirection == Call.Details.DIRECTION_INCOMING } ?: "Call to")
            else Image(contact.photo.asImageBitmap(), null, Modifier.size(48.dp))

            Spacer(Modifier.size(8.dp))
            // Falls back to the raw number when there is no contact or it has no name.
            if (contact?.name != null)
                AutoSizeText(
                    contact.name,
                    Modifier
                        .weight(1f)
                        .padding(horizontal = 16.dp),
                    Color.White,
                    maxLines = 2
                )
            else AutoSizeText(
                callNumber,
                Modifier
                    .weight(1f)
                    .padding(horizontal = 16.dp), Color.White, maxLines = 2
            )

            // The status line is hidden only when the countdown is spent and no duration has been
            // counted.
            if (timeLeft > 0 || callDuration > 0) {
                Spacer(Modifier.size(8.dp))
                // An active call shows its elapsed time, with callDuration multiplied by 1000
                // before formatting. Any other state shows the state name with the seconds left,
                // for example "<state>: 55".
                Text(
                    text = if (callState == Call.STATE_ACTIVE) duration2string(callDuration * 1000) else "${WCCallManager.callStateToString(callState)}: $timeLeft",
                    modifier = Modifier.weight(1f),
                    fontSize = 8.sp
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // The answer button appears only while the call is ringing. The hang-up button is
                // always present.
                if (callState == Call.STATE_RINGING) {
                    val onAnswerClick = remember(onAnswer) {
                        {
                            WCCallManager.answer("CallUI")
                            onAnswer()
                        }
                    }

                    CallButton(context, onClick = onAnswerClick)


                    Spacer(Modifier.size(4.dp))
                }

                // Disconnects through the manager first, then runs the caller's onCancel, which in
                // CallScreen finishes the Activity.
                val onCancelClick = remember(onCancel) {
                    {
                        WCCallManager.disconnect("CallUI")
                        onCancel()
                    }
                }
                CancelButton(context, onCancelClick)

            }

        }

    }
}


/**
 * Renders CallScreenUI on a small round Wear OS device with fixed values and no ComposeContext.
 */
@Preview(device = "id:wearos_small_round")
@Composable
fun CallPreview() {

    val callIsWatch: Boolean? = true

    val contact = ContactInfo(
        0L,
        true,
        "Василий Алибабаевич Длинный",
        emptyList(),
        photo = Icons.Filled.Person.toBitmap(512.dp, 512.dp),
    )

    val callDirection = Call.Details.DIRECTION_INCOMING

    val callNumber = "1234567890"
    val timeLeft = 55
    // With STATE_NEW, no answer button is drawn, and the status line shows the state name with 55.
    // The photo hides the direction label.
    val callState = Call.STATE_NEW
    val callDuration = 123L

    val onAnswer = remember { { } }
    val onCancel = remember { { } }

    CallScreenUI(
        context = null,
        callDirection = callDirection,
        callNumber = callNumber,
        callIsWatch = callIsWatch,
        contact = contact,
        timeLeft = timeLeft,
        callState = callState,
        callDuration = callDuration,
        onAnswer = onAnswer,
        onCancel = onCancel,
    )


}
