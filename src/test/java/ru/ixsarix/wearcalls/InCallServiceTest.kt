/*
 * Checks the in-call side of the app against the telecom stub. An incoming call posts its
 * notification and starts CallActivity. The notification's answer and decline buttons reach
 * telecom as commands through the running in-call service. A placed call's notification goes away
 * once the call disconnects. The call manager sets the call volume and routes audio between
 * earpiece and speaker.
 */
package ru.ixsarix.wearcalls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.telecom.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import ru.ixsarix.wearcalls.services.WCCallManager
import stubs.TelecomStub

@RunWith(RobolectricTestRunner::class)
class InCallServiceTest {
    private val notifications get() = shadowOf(Device.app.getSystemService(NotificationManager::class.java))

    /** The system delivers the notification button's intent to the running service. */
    private fun press(telecom: TelecomStub, notification: Notification, button: String) {
        @Suppress("DEPRECATION")
        val intent = shadowOf(notification.extras.getParcelable<PendingIntent>(button)).savedIntent
        // Hands the intent to the service with start id 1, as the system would. The service exists
        // only once the stub has delivered a call, hence the !!.
        telecom.inCallService!!.onStartCommand(intent, 0, 1)
        // Runs what the service posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun notificationsCommandsAndRemoval() {
        Device.installProviders()
        Device.grant()
        Device.setUpPhone()
        val telecom = TelecomStub(Device.app)

        telecom.incomingCall("+79991111111", Device.watchAccount)
        val incoming = notifications.getNotification(NotificationsManager.INCOMING_CALL_NOTIFICATION_ID)
        assertNotNull(incoming)
        assertEquals(CallActivity::class.java.name, shadowOf(Device.app).nextStartedActivity.component!!.className)
        press(telecom, incoming, Notification.EXTRA_ANSWER_INTENT)
        assertEquals(Call.STATE_ACTIVE, WCCallManager.callState.value)
        // The call is already active, so the decline button ends it with a disconnect rather than
        // a reject, and the call manager then clears the number.
        press(telecom, incoming, Notification.EXTRA_DECLINE_INTENT)
        assertEquals(listOf("answer +79991111111", "disconnect +79991111111"), telecom.commands)
        assertEquals("", WCCallManager.callNumber)

        WCCallManager.call("+79992222222")
        val id = telecom.deliverPlacedCalls().single().id
        assertNotNull(notifications.getNotification(NotificationsManager.OUTGOING_CALL_NOTIFICATION_ID))
        assertEquals("+79992222222", WCCallManager.callNumber)
        // Ending the call comes from the telecom side; idling lets the app react, after which no
        // notification is left.
        telecom.setState(id, Call.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())
        assertEquals("", WCCallManager.callNumber)

        telecom.incomingCall("+79993333333", Device.watchAccount)
        // A ringing call rejected through the call manager goes to telecom as a reject command.
        WCCallManager.reject("test", Call.REJECT_REASON_DECLINED)
        assertEquals("reject +79993333333", telecom.commands.last())
    }

    @Test
    fun callVolumeAndSpeakerphone() {
        val audio = Device.app.getSystemService(AudioManager::class.java)
        // Puts audio in call mode, as during a call, before the voice-call volume is set.
        audio.mode = AudioManager.MODE_IN_CALL
        WCCallManager.setCallVolume(5)
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL))

        // Offers an earpiece and a speaker as communication devices, so each setSpeakerphone call
        // has a device of each type to pick.
        shadowOf(audio).setAvailableCommunicationDevices(listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
            .map { AudioDeviceInfoBuilder.newBuilder().setType(it).build() })
        WCCallManager.setSpeakerphone(true)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.communicationDevice!!.type)
        WCCallManager.setSpeakerphone(false)
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.communicationDevice!!.type)
    }
}
