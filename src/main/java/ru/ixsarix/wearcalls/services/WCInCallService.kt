/*
 * Handles calls once telecom binds to this service and keeps the shared WCCallManager state and
 * the UI in step with them. For each added incoming call it applies its own auto-answer rule. It
 * then pushes the call into WCCallManager and registers a callback for later detail changes.
 * Finally it either answers at once or shows a notification and opens CallActivity. Removing a
 * call clears the shared state and notifications. Start intents with ANSWER or REJECT actions
 * drive the same manager.
 */
package ru.ixsarix.wearcalls.services

import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.telecom.Call
import android.telecom.InCallService
import android.telecom.TelecomManager
import ru.ixsarix.lib.clearPhone
import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.CallActivity
import ru.ixsarix.wearcalls.CallLogManager
import ru.ixsarix.wearcalls.NotificationsManager
import ru.ixsarix.wearcalls.settings.SettingsRepository

class WCInCallService : InCallService() {

    private val logger = AppLogger("Call.Srv")
    private val handler by lazy { Handler(AppApp.instance.applicationContext.mainLooper) }

    private val settings: SettingsRepository by lazy {
        AppApp.instance.settings
    }

    /**
     * Used below to silence the ringer before an auto-answer.
     */
    val telecomManager: TelecomManager by lazy { getSystemService(TelecomManager::class.java) }
    val audioManager: AudioManager by lazy { getSystemService(AudioManager::class.java) }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        logger.i("call added: ${WCCallManager.callToStr(call)}")

        var isAutoAnswer = false

        if (call.details.callDirection == Call.Details.DIRECTION_INCOMING) {

            val details = call.details
            val phone = clearPhone(details?.handle?.schemeSpecificPart ?: "")
            if (settings.current.isAutoAnswerEnabled) {
                val autoAnswerList = settings.current.autoAnswerList.map { clearPhone(it) }
                logger.i("auto answer enabled: $autoAnswerList")
                // This rule differs from the screening service when the list is empty: the call is
                // auto-answered only if the white list is on. With the white list off, an empty
                // list means no auto-answer.
                isAutoAnswer = if (autoAnswerList.isEmpty()) {
                    if (settings.current.isWhiteListEnabled) {
                        logger.i("pass by white list")
                        true
                    } else {
                        logger.i("x auto answer list is empty")
                        false
                    }
                } else {
                    autoAnswerList.contains(phone)
                }
                logger.i("auto answer: $isAutoAnswer")
            }
        }

        // The mute flag and silenced ringer are set before the state update and the answer, so the
        // answered call starts muted.
        if (isAutoAnswer) {
            WCCallManager.callIsMuted = true
            telecomManager.silenceRinger()
        }

        // The manager must be updated first, because the notification branch below reads
        // callDirection and callNumber from it, not from the call.
        WCCallManager.update("added", call)
        // Keeps WCCallManager current whenever telecom changes this call's details.
        call.registerCallback(object : Call.Callback() {
            override fun onDetailsChanged(call: Call, details: Call.Details) {
                WCCallManager.update("updated", call);
            }
        })

        if (isAutoAnswer) {
            WCCallManager.answer("autoanswer")
        } else {
            if (WCCallManager.callDirection == Call.Details.DIRECTION_INCOMING) {
                NotificationsManager.showIncomingCallNotification(
                    "callAdded",
                    WCCallManager.callNumber
                )
            } else {
                NotificationsManager.showOutgoingCallNotification(
                    "callAdded",
                    WCCallManager.callNumber
                )
            }

            val activityIntent = Intent(this, CallActivity::class.java)
            // NEW_TASK is required to start an activity from a service context; CLEAR_TOP brings
            // an existing CallActivity forward instead of stacking another.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(activityIntent)
        }
    }

    /**
     * Any removed call clears the whole shared call state, every notification and the call log's
     * updated marker.
     */
    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        logger.i("Call removed: ${WCCallManager.callToStr(call)}")
        WCCallManager.clear()
        NotificationsManager.clearAllNotifications()
        CallLogManager.clearUpdated()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.i("start command: ${intent?.action}")
        // Notifications are cleared for every start intent, including ones with no action or an
        // unknown action.
        NotificationsManager.clearAllNotifications()
        when (intent?.action) {
            "ANSWER" -> WCCallManager.answer("command")
            "REJECT" -> WCCallManager.disconnect("command")
        }
        // START_NOT_STICKY keeps the system from restarting this service with a null intent after
        // it is killed.
        return START_NOT_STICKY
    }
}
