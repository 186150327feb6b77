package ru.ixsarix.wearcalls

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.telecom.Call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ixsarix.wearcalls.services.WCCallManager
import stubs.TelecomStub

@RunWith(RobolectricTestRunner::class)
class InCallServiceTest {
    private val notifications get() = shadowOf(Device.app.getSystemService(NotificationManager::class.java))

    /** The system delivers the notification button's intent to the running service. */
    private fun press(telecom: TelecomStub, notification: Notification, button: String) {
        @Suppress("DEPRECATION")
        val intent = shadowOf(notification.extras.getParcelable<PendingIntent>(button)).savedIntent
        telecom.inCallService!!.onStartCommand(intent, 0, 1)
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
        press(telecom, incoming, Notification.EXTRA_DECLINE_INTENT)
        assertEquals(listOf("answer +79991111111", "disconnect +79991111111"), telecom.commands)
        assertEquals("", WCCallManager.callNumber)

        WCCallManager.call("+79992222222")
        val id = telecom.deliverPlacedCalls().single().id
        assertNotNull(notifications.getNotification(NotificationsManager.OUTGOING_CALL_NOTIFICATION_ID))
        assertEquals("+79992222222", WCCallManager.callNumber)
        telecom.setState(id, Call.STATE_DISCONNECTED)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, notifications.size())
        assertEquals("", WCCallManager.callNumber)
    }
}
