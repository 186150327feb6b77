/*
 * Tracks one telecom call at a time for the whole app, publishing its state and elapsed seconds as
 * StateFlows and driving ringtone, vibration and a duration timer from that state. Call callbacks
 * feed update(), which stores the call, publishes its state and starts or stops the alerts and the
 * timer. A disconnected state runs clear(), which resets everything and restores a saved ringer
 * mode. Outgoing calls go through call(), which turns an account index into a PhoneAccountHandle
 * and asks TelecomManager to place the call. answer, disconnect and reject act on whatever call
 * update() last stored.
 */
package ru.ixsarix.wearcalls.services

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import ru.ixsarix.wearcalls.AppApp
import ru.ixsarix.wearcalls.AppLogger

object WCCallManager {

    private val logger = AppLogger("Call.Man")

    /**
     * Resolved on first use, so AppApp must already have an instance before any member that
     * touches the context is read.
     */
    private val context: Context by lazy { AppApp.instance.applicationContext }
    val telecomManager: TelecomManager by lazy { context.getSystemService(TelecomManager::class.java) }
    val audioManager: AudioManager by lazy { context.getSystemService(AudioManager::class.java) }

    /**
     * Starts at STATE_NEW and changes only when a non-null call is stored; clear() does not reset
     * it.
     */
    private val _callState = MutableStateFlow(Call.STATE_NEW)
    val callState: StateFlow<Int> = _callState.asStateFlow()
    private val _callDuration = MutableStateFlow(0L)
    val callDuration: StateFlow<Long> = _callDuration.asStateFlow()

    private var timerJob: Job? = null
    private var _currentCall: Call? = null
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    /**
     * The value -1 means no ringer mode was saved; clear() restores the ringer mode only when
     * originalRingerMode is 0 or more.
     */
    private var futureCallVolume = -1
    private var originalRingerMode = -1

    private var callMaxVolume = 0
    private var callVolume = 0

    /**
     * Index into phoneAccounts that call(phoneNumber) uses when no explicit index, or a negative
     * one, is given.
     */
    var selectedAccount: Int = 0

    val hasPhoneStatePermission: Boolean
        get() = context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED

    val hasCallPermission: Boolean
        get() = context.checkSelfPermission(Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED

    data class PhoneAccountUi(
        val index: Int,
        val label: String,
        val pkg: String,
        val isWatch: Boolean
    )
    /**
     * This is a plain substring test, so any package name containing "phone" anywhere, such as
     * "myphonebook", returns true.
     */
    fun isWatchPkg(pkg: String) = pkg.contains("telephony") || pkg.contains(
        "phone"
    )

    /**
     * Empty without READ_PHONE_STATE, so every index lookup below then misses; otherwise each read
     * queries TelecomManager again.
     */
    val phoneAccounts: List<PhoneAccountHandle>
        get() = if (hasPhoneStatePermission) {
            telecomManager.callCapablePhoneAccounts
        } else {
            emptyList()
        }

    /**
     * Each index is the position in the freshly read account list, so it only matches
     * getAccountHandle and getAccount(Int) while that list stays the same between reads.
     */
    val phoneAccountsUi: List<PhoneAccountUi>
        get() = phoneAccounts.mapIndexed { i, account ->
            PhoneAccountUi(
                i,
                getAccount(account).label.toString(),
                account.componentName.packageName,
                isWatchPkg(account.componentName.packageName)
            ).also { logger.i("Account: $it") }
        }

    fun getAccountHandle(index: Int): PhoneAccountHandle? = phoneAccounts.getOrNull(index)

    fun getAccount(index: Int): PhoneAccount? {
        return if (index >= 0 && index < phoneAccounts.size) {
            telecomManager.getPhoneAccount(phoneAccounts[index])
        } else {
            null
        }
    }

    fun getAccount(handle: PhoneAccountHandle) : PhoneAccount = telecomManager.getPhoneAccount(handle)

    /**
     * Passing null drops the stored call but leaves callState at its last published value.
     */
    private fun setCurrentCall(value: Call?) {
        _currentCall = value
        value?.let { _callState.value = value.details.state }
    }

    /**
     * Gives the number part of the call's tel handle, or "" when there is no call.
     */
    val callNumber: String
        get() = _currentCall?.details?.handle?.schemeSpecificPart ?: ""

    val callDirection: Int
        get() = _currentCall?.details?.callDirection ?: Call.Details.DIRECTION_UNKNOWN

    val callIsWatch: Boolean?
        get() = _currentCall?.isWatch()

    private fun callDirectionToString(direction: Int): String = when (direction) {
        Call.Details.DIRECTION_INCOMING -> "Incoming"
        Call.Details.DIRECTION_OUTGOING -> "Outgoing"
        else -> "Unknown($direction)"
    }

    fun callStateToString(state: Int): String = when (state) {
        Call.STATE_NEW -> "New"
        Call.STATE_DIALING -> "Dialing"
        Call.STATE_RINGING -> "Ringing"
        Call.STATE_HOLDING -> "Holding"
        Call.STATE_ACTIVE -> "Active"
        Call.STATE_DISCONNECTED -> "Disconnected"
        Call.STATE_PULLING_CALL -> "Pulling"
        Call.STATE_AUDIO_PROCESSING -> "Audio processing"
        Call.STATE_CONNECTING -> "Connecting"
        Call.STATE_DISCONNECTING -> "Disconnecting"
        Call.STATE_SIMULATED_RINGING -> "Simulated ringing"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "Select account"
        else -> "Unknown($state)"
    }

    private fun rejectReasonToString(reason: Int): String = when (reason) {
        Call.REJECT_REASON_DECLINED -> "Declined"
        Call.REJECT_REASON_UNWANTED -> "Unwanted"
        else -> "Unknown($reason)"
    }

    fun callToStr(call: Call): String = call.toStr()

    /**
     * Builds direction, number and state, for example "Incoming 5551234 Ringing".
     */
    fun Call.toStr(): String = "${
        callDirectionToString(
            details.callDirection
        )
    } ${number()} ${callStateToString(details.state)}"

    fun Call.number(): String = details?.handle?.schemeSpecificPart ?: ""

    fun Call.isWatch(): Boolean = isWatchPkg(details.accountHandle?.componentName?.className ?: "")

    /**
     * Compares only direction, number and state, so two separate calls from one number in the same
     * state compare as equal.
     */
    fun Call.isEqual(other: Call): Boolean =
        details?.callDirection == other.details.callDirection && number() == other.number() && details?.state == other.details?.state

    var callIsMuted: Boolean = false
        set(v) {
            if (v) logger.i("set silent mode")
            field = v
        }

    /**
     * Stops the timer and the alerts before dropping the call, and resets duration, mute and
     * volume, so the next call starts from zero.
     */
    @Synchronized
    fun clear() {
        stopTimer()
        stopRingtone()
        stopVibration()
        stopRingtone()
        stopVibration()
        setCurrentCall(null)
        _callDuration.value = 0L
        callIsMuted = false
        futureCallVolume = -1
        if (originalRingerMode >= 0) {
            audioManager.ringerMode = originalRingerMode
            originalRingerMode = -1
        }
    }

    @Synchronized
    fun update(src: String, call: Call) {
        // This logs only on the first update after a clear, while no call is stored yet.
        if (_currentCall == null) logger.i("is watch: ${call.isWatch()}")
        setCurrentCall(call)
        _callState.value = call.details.state
        logger.i("update[$src]: ${call.toStr()}")
        when (call.details.state) {
            Call.STATE_ACTIVE -> {
                stopRingtone()
                stopVibration()
                startTimer()
            }

            // When muted, no alerts start; otherwise repeated RINGING updates do not restart them,
            // because playRingtone and startVibration return early once they are running.
            Call.STATE_RINGING -> {
                if (!callIsMuted) {
                    playRingtone()
                    startVibration()
                }
            }

            // Disconnect ends the call: it runs clear(), which is also synchronized and can be
            // re-entered on the same thread.
            Call.STATE_DISCONNECTED -> {
                clear()
            }

            else -> {
                stopRingtone()
                stopVibration()
            }
        }
    }

    /**
     * For example, with accountIndex -1 and selectedAccount 1 the handle at index 1 is used; an
     * index outside the list logs a warning and places nothing.
     */
    fun call(phoneNumber: String, accountIndex: Int = -1) {
        val itemId = if (accountIndex < 0) selectedAccount else accountIndex
        val accountHandle = getAccountHandle(itemId)
        if (accountHandle == null) {
            logger.w("call via [$itemId]: no account")
            return
        }
        logger.i("call($phoneNumber) via [$itemId]")
        call(phoneNumber, accountHandle)
    }

    /**
     * Without CALL_PHONE this only logs; otherwise the handle travels in the extras so telecom
     * places the call through that account.
     */
    fun call(phoneNumber: String, accountHandle: PhoneAccountHandle) {
        if (hasCallPermission) {
            val account = getAccount(accountHandle)
            logger.i("call($phoneNumber) via ${account.label}")
            val uri = Uri.fromParts("tel", phoneNumber, null)
            val extras = Bundle().apply {
                putParcelable(
                    TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle
                )
            }
            telecomManager.placeCall(uri, extras)
        } else {
            logger.w("call: no call permission")
        }
    }

    fun answer(src: String) {
        logger.i("answer[$src]")
        // Does nothing when no call is stored; the call is answered with audio only.
        _currentCall?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    fun disconnect(src: String) {
        logger.i("disconnect[$src]")
        _currentCall?.disconnect()
    }

    fun reject(src: String, reason: Int) {
        val reasonStr = rejectReasonToString(reason)
        logger.i("reject[$src]: $reasonStr")
        _currentCall?.reject(reason)
    }

    // Updates the call duration in seconds once per second while the job is active
    private fun startTimer() {
        // At most one timer runs at a time. The start time is taken when the timer starts, so the
        // duration counts from the first ACTIVE update.
        if (timerJob != null) return
        timerJob = CoroutineScope(Dispatchers.Default).launch {
            val startTime = System.currentTimeMillis()
            while (this.isActive) {
                // Whole seconds elapsed, for example 2500 ms gives 2; the value refreshes about
                // once per second.
                _callDuration.value = (System.currentTimeMillis() - startTime) / 1000
                delay(1000)
            }
        }
    }

    private fun stopTimer() {
        // The field is nulled after cancelling so that the next startTimer can launch a new job.
        timerJob?.cancel()
        timerJob = null
    }

    fun setCallVolume(v: Int) {
        logger.i("set call volume: $v")
        val mode = audioManager.mode
        // The volume is applied only in a communication or in-call audio mode; in any other mode
        // it logs and returns.
        if (mode != AudioManager.MODE_IN_COMMUNICATION &&
            mode != AudioManager.MODE_IN_CALL
        ) {
            logger.w("x: not in call mode [${audioManager.mode}]")
            return
        }
        // Caps the requested volume at callMaxVolume, so for example a request of 12 with a
        // maximum of 8 sets 8.
        callMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
        val vol = if (v > callMaxVolume) callMaxVolume else v
        audioManager.setStreamVolume(
            AudioManager.STREAM_VOICE_CALL, vol, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
        )
    }

    fun setSpeakerphone(v: Boolean) {
        logger.i("set speakerphone: $v")
        val devices = audioManager.availableCommunicationDevices
        devices.forEach { audioDevice ->
            logger.i("audioDevice: ${audioDevice.type} ${audioDevice.productName}")
        }

        // Routes audio to the built-in speaker, or with v false to the earpiece, when one is
        // listed; if none is listed, it turns speakerphone on or off instead.
        val device = devices.firstOrNull {
            it.type == if (v) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        }
        device?.let {
            logger.i("")
            audioManager.setCommunicationDevice(it)
        } ?: run {
            logger.i("x: no device found")
            audioManager.setSpeakerphoneOn(v)
        }
    }

    fun playRingtone() {
        // Guards against a second ringtone; the stored reference is also what stopRingtone needs
        // to stop the sound.
        if (ringtone != null) return
        logger.i("play ringtone")
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val ret = RingtoneManager.getRingtone(context, uri)
        with(ret) {
            // Plays the default ringtone with ringtone usage and sonification content type.
            audioAttributes =
                AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
            play()
        }
        ringtone = ret
    }

    fun stopRingtone() {
        // Returns early when nothing is playing, so stopping twice is harmless.
        ringtone ?: return
        logger.i("stop ringtone")
        ringtone?.stop()
        ringtone = null
    }

    fun startVibration() {
        // The vibrator is stored only while it is vibrating, so it doubles as the running flag
        // that stopVibration checks.
        if (vibrator != null) return
        logger.i("start vibration")
        val ret = context.getSystemService(Vibrator::class.java)
        vibrator = ret
        ret?.let {
            // The waveform waits 0 ms, vibrates for 500 ms, then pauses for 1000 ms; a repeat
            // index of 0 loops the whole pattern until cancel() is called.
            val pattern = longArrayOf(0, 500, 1000)
            it.vibrate(VibrationEffect.createWaveform(pattern, 0))
        }
    }

    fun stopVibration() {
        // Returns early when no vibration is running; otherwise it cancels and clears the field so
        // the next startVibration can run again.
        vibrator ?: return
        logger.i("stop vibration")
        vibrator?.cancel()
        vibrator = null
    }

}
