/*
 * Decides, before an incoming call rings, whether to let it through, reject it or silence it.
 * Outgoing calls return without any response. Incoming calls are always allowed when the white
 * list is off. Otherwise a call passes if its normalized number is on the list or, when that
 * option is on, belongs to a contact. Calls that pass may then be silenced by the auto-answer
 * rule. Settings are read from the app singleton on first use.
 */
package ru.ixsarix.wearcalls.services

import android.telecom.Call
import android.telecom.CallScreeningService
import ru.ixsarix.lib.clearPhone
import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger
import ru.ixsarix.wearcalls.ContactsManager
import ru.ixsarix.wearcalls.settings.SettingsRepository

class WCCallScreeningService : CallScreeningService() {

    private val logger = AppLogger("Call.Screen")

    private val settings: SettingsRepository by lazy {
        AppApp.instance.settings
    }

    override fun onScreenCall(callDetails: Call.Details) {
        val dir = callDetails.callDirection
        // A missing handle falls back to an empty string, and clearPhone normalizes the number so
        // it can be compared with list entries normalized the same way.
        val phone = clearPhone(callDetails.handle?.schemeSpecificPart ?: "")
        if (dir != Call.Details.DIRECTION_INCOMING) {
            logger.i("outgoing call: $phone -> skip")
            return
        }

        logger.i("incoming call: $phone")
        if (!settings.current.isWhiteListEnabled) {
            logger.i("white list disabled")
            respondToCall(callDetails, CallResponse.Builder().build())
            return
        }

        // List entries go through the same clearPhone call, so two spellings of one number compare
        // equal.
        val whiteList = settings.current.whiteList.map { clearPhone(it) }
        logger.i("white list enabled: $whiteList")

        var isPass = whiteList.contains(phone)
        // The contacts lookup runs only when the explicit list missed and the all-contacts option
        // is on.
        if (!isPass && settings.current.allContactsInWhiteList) {
            logger.i("white contacts enabled, find in contacts")
            val contact = ContactsManager.getContactByPhone(phone, true)
            logger.i("-> ${contact?.name}")
            isPass = contact != null
        }

        if (!isPass) {
            logger.i("x number is not in white list, reject")
            // The call is rejected without a notification, but it still appears in the call log
            // because setSkipCallLog is false.
            respondToCall(
                callDetails, CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(false)
                    .setSkipNotification(true)
                    .build()
            )
        } else {
            logger.i("white list passed")
            val response = CallResponse.Builder()

            if (settings.current.isAutoAnswerEnabled) {
                val autoAnswerList = settings.current.autoAnswerList.map { clearPhone(it) }
                logger.i("auto answer enabled: ${autoAnswerList.ifEmpty { "pass" }}")
                // An empty auto-answer list lets every white-listed caller qualify; with list {A}
                // and caller B the result is false.
                val isAutoAnswer = (autoAnswerList.isEmpty() || autoAnswerList.contains(phone))
                logger.i("auto answer: $isAutoAnswer")

                if (isAutoAnswer) {
                    logger.i("set silence response")
                    // This only silences the ringer; WCInCallService does the actual answering.
                    response.setSilenceCall(true)
                }
            }

            respondToCall(callDetails, response.build())
        }
    }
}
