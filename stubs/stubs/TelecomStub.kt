/*
 * Stand-in for the part of Android's telecom system that Robolectric lacks. As telecom does, it
 * asks the app's CallScreeningService about an incoming call first, binds the app's InCallService,
 * hands it calls built with a number, direction, state and phone account, and moves them through
 * their states; calls that the app places through TelecomManager come back as outgoing calls.
 * The app's commands on a call (answer, reject, disconnect) come back through the in-call adapter
 * and are carried out: an answered call goes active, an ended one disconnects and leaves.
 */
package stubs

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.ParcelableCall
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import com.android.internal.telecom.ICallScreeningAdapter
import com.android.internal.telecom.ICallScreeningService
import com.android.internal.telecom.IInCallAdapter
import com.android.internal.telecom.IInCallService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCallScreeningService
import java.lang.reflect.Proxy

class TelecomStub(private val context: Context) {
    /** The app's commands, in order, as "answer", "reject" or "disconnect" and the call's number. */
    val commands = mutableListOf<String>()

    private val calls = mutableMapOf<String, ParcelableCall>()
    private var nextId = 1
    private var placed = 0

    /** The app's in-call service, created and bound as telecom binds it when the first call comes. */
    var inCallService: InCallService? = null
        private set
    private var inCall: IInCallService? = null

    private fun <T : Service> start(action: String): T {
        val info = context.packageManager.queryIntentServices(Intent(action).setPackage(context.packageName), 0)
            .single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildService(Class.forName(info.name) as Class<T>, Intent(action)).create().get()
    }

    private fun inCall(): IInCallService {
        inCall?.let { return it }
        val service = start<InCallService>(InCallService.SERVICE_INTERFACE)
        val binder = IInCallService.Stub.asInterface(service.onBind(Intent(InCallService.SERVICE_INTERFACE)))
        binder.setInCallAdapter(adapter())
        inCallService = service
        inCall = binder
        return binder
    }

    /** What the app asks of a call, carried out as telecom would. */
    private fun adapter() = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IInCallAdapter::class.java)) { _, method, args ->
        val id = args?.firstOrNull() as? String
        val number = id?.let { calls[it]?.handle?.schemeSpecificPart }
        when (method.name) {
            "answerCall" -> { commands += "answer $number"; setState(id!!, Call.STATE_ACTIVE) }
            "rejectCall", "rejectCallWithReason" -> {
                commands += "reject $number" + if (args[1] == true) " with message ${args[2]}" else ""
                setState(id!!, Call.STATE_DISCONNECTED)
            }
            // As telephony does, a ringing call that the app disconnects is rejected.
            "disconnectCall" -> {
                commands += (if (calls[id]?.state == Call.STATE_RINGING) "reject" else "disconnect") + " $number"
                setState(id!!, Call.STATE_DISCONNECTED)
            }
        }
        null
    } as IInCallAdapter

    private fun build(id: String, number: String?, direction: Int, state: Int, account: PhoneAccountHandle?) =
        ParcelableCall.ParcelableCallBuilder()
            .setId(id)
            .setState(state)
            .setHandle(number?.let { Uri.fromParts(PhoneAccount.SCHEME_TEL, it, null) })
            .setCallDirection(direction)
            .setAccountHandle(account)
            .setDisconnectCause(DisconnectCause(DisconnectCause.UNKNOWN))
            .setCannedSmsResponses(emptyList())
            .setChildCallIds(emptyList())
            .setConferenceableCallIds(emptyList())
            .setCreationTimeMillis(System.currentTimeMillis())
            .createParcelableCall()

    /**
     * An incoming call, from a withheld number when null: screened by the app's
     * CallScreeningService, then, unless it was disallowed, handed to the in-call service ringing.
     * Returns the call's id, or null when the screening rejected it, with the screening response.
     */
    fun incomingCall(number: String?, account: PhoneAccountHandle?): Pair<String?, CallScreeningService.CallResponse?> {
        val id = "call${nextId++}"
        val call = build(id, number, Call.Details.DIRECTION_INCOMING, Call.STATE_RINGING, account)
        val response = screen(call)
        if (response?.disallowCall == true) return null to response
        addCall(call)
        return id to response
    }

    /** The app's CallScreeningService, bound and asked as telecom asks it; null when it gave no answer. */
    private fun screen(call: ParcelableCall): CallScreeningService.CallResponse? {
        val service = start<CallScreeningService>(CallScreeningService.SERVICE_INTERFACE)
        val binder = ICallScreeningService.Stub.asInterface(service.onBind(Intent(CallScreeningService.SERVICE_INTERFACE)))
        binder.screenCall(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICallScreeningAdapter::class.java)) { _, _, _ -> null }
                as ICallScreeningAdapter, call)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val shadow: ShadowCallScreeningService = Shadow.extract(service)
        return shadow.lastRespondToCallInput.map { it.callResponse }.orElse(null)
    }

    /** The calls that the app placed through TelecomManager since the last look, handed back dialing. */
    fun deliverPlacedCalls(): List<ParcelableCall> {
        val records = shadowOf(context.getSystemService(TelecomManager::class.java)).allOutgoingCalls
        return records.drop(placed).map { record ->
            placed++
            val id = "call${nextId++}"
            @Suppress("DEPRECATION")
            val account = record.extras?.getParcelable<PhoneAccountHandle>(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)
            build(id, record.address.schemeSpecificPart, Call.Details.DIRECTION_OUTGOING, Call.STATE_DIALING, account).also { addCall(it) }
        }
    }

    private fun addCall(call: ParcelableCall) {
        calls[call.id] = call
        inCall().addCall(call)
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Moves the call to a state; a disconnected call leaves the in-call service. */
    fun setState(id: String, state: Int) {
        val call = ParcelableCall.ParcelableCallBuilder.fromParcelableCall(calls[id] ?: return).setState(state)
            .apply { if (state == Call.STATE_ACTIVE) setConnectTimeMillis(System.currentTimeMillis()) }
            .createParcelableCall()
        if (state == Call.STATE_DISCONNECTED) calls.remove(id) else calls[id] = call
        inCall().updateCall(call)
    }
}
