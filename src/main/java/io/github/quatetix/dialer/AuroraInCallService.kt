/*
 * Connects the telecom framework's in-call callbacks to the app-wide Calls state and turns UI
 * requests back into telecom calls. Each added call gets a random string id and a callback that
 * rebuilds everything through publish() on any change. publish() snapshots the top-level calls,
 * merges them with the audio session, feeds proximity handling and Calls, and keeps one foreground
 * notification on the most relevant call. The internal methods take that id, look the call up and
 * check its current snapshot before acting. Audio routes come from CallAudioState below API 34 and
 * from call endpoints on API 34 and above.
 */
package io.github.quatetix.dialer

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.DisconnectCause
import android.telecom.InCallService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import java.util.UUID

class AuroraInCallService : InCallService() {
    /**
     * Callbacks and delayed tone stops are posted here, so they run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Insertion order is kept, so publish() lists calls in the order they were added.
     */
    private val entries = LinkedHashMap<String, Call>()
    /**
     * Holds the exact callback instance so the same object can be unregistered on removal or
     * destroy.
     */
    private val callbacks = LinkedHashMap<Call, Call.Callback>()
    private val postDial = LinkedHashMap<Call, String>()
    /**
     * Pending stop runnable per call, kept so a new tone or call removal can cancel it.
     */
    private val toneStops = LinkedHashMap<Call, Runnable>()
    /**
     * Id of the current foreground notification, used to cancel the previous one when the main
     * call changes.
     */
    private var notificationId: Int? = null
    private var audio = CallSession()
    /**
     * Last audio state, kept so route() below API 34 can check the supported route mask.
     */
    private var oldAudio: CallAudioState? = null
    private var endpoints: List<CallEndpoint> = emptyList()
    private lateinit var proximity: CallProximity
    /**
     * proximity must be set here, before any callback reaches publish(), which uses it.
     */
    override fun onCreate() {
        super.onCreate()
        proximity = CallProximity(this)
        Calls.attach(this)
        CallNotifications.channels(this)
    }
    override fun onCallAdded(call: Call) {
        val id = UUID.randomUUID().toString()
        entries[id] = call
        // Every change republishes; a post-dial wait first stores the remaining sequence so the
        // snapshot carries it.
        val callback = object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) = publish()
            override fun onDetailsChanged(call: Call, details: Call.Details) = publish()
            override fun onParentChanged(call: Call, parent: Call?) = publish()
            override fun onChildrenChanged(call: Call, children: MutableList<Call>) = publish()
            override fun onConferenceableCallsChanged(call: Call, conferenceableCalls: MutableList<Call>) = publish()
            override fun onPostDialWait(call: Call, remainingPostDialSequence: String) {
                postDial[call] = remainingPostDialSequence
                publish()
            }
        }
        callbacks[call] = callback
        call.registerCallback(callback, handler)
        publish()
        val live = snapshot(id, call)
        val notificationsEnabled = getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        // The activity is opened unless the call is ringing and notifications are allowed; if
        // starting it throws, the user is told to use the notification instead.
        if (!(live.ringing && notificationsEnabled)) {
            try {
                startActivity(Intent(this, CallActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } catch (_: RuntimeException) {
                Calls.error("Open the call notification to view this call")
            }
        }
    }
    override fun onCallRemoved(call: Call) {
        // Unregistering happens before the lookup, so it runs even for a call that is not in
        // entries.
        callbacks.remove(call)?.let(call::unregisterCallback)
        val id = entries.entries.find { it.value === call }?.key ?: return
        // The missed-call snapshot is taken before the entry is removed, while the id still
        // resolves.
        if (call.details.disconnectCause.code == DisconnectCause.MISSED) CallNotifications.missed(this, snapshot(id, call))
        entries.remove(id)
        postDial.remove(call)
        toneStops.remove(call)?.let(handler::removeCallbacks)
        publish()
    }
    /**
     * The state is stored on every API level, but routes are only rebuilt here below API 34, where
     * endpoint callbacks are not used.
     */
    override fun onCallAudioStateChanged(state: CallAudioState) {
        oldAudio = state
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        // Route ids are the route constants as strings; a mask of 9 (earpiece and speaker) gives
        // "1" Phone, marked earpiece, and "8" Speaker.
        val routes = listOf(CallAudioState.ROUTE_EARPIECE to "Phone", CallAudioState.ROUTE_SPEAKER to "Speaker", CallAudioState.ROUTE_WIRED_HEADSET to "Wired headset", CallAudioState.ROUTE_BLUETOOTH to "Bluetooth").filter { (state.supportedRouteMask and it.first) != 0 }.map { AudioRoute(it.first.toString(), it.second, it.first == CallAudioState.ROUTE_EARPIECE) }
        audio = audio.copy(routes = routes, route = state.route.toString(), earpiece = state.route == CallAudioState.ROUTE_EARPIECE, muted = state.isMuted)
        publish()
    }
    override fun onMuteStateChanged(isMuted: Boolean) {
        audio = audio.copy(muted = isMuted); publish()
    }
    override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
        endpoints = availableEndpoints.toList()
        // Endpoint identifiers become route ids, which is what route() matches against on API 34
        // and above.
        audio = audio.copy(routes = endpoints.map { AudioRoute(it.identifier.toString(), it.endpointName.toString(), it.endpointType == CallEndpoint.TYPE_EARPIECE) })
        publish()
    }
    override fun onCallEndpointChanged(endpoint: CallEndpoint) {
        audio = audio.copy(route = endpoint.identifier.toString(), earpiece = endpoint.endpointType == CallEndpoint.TYPE_EARPIECE)
        publish()
    }
    private fun snapshot(id: String, call: Call): LiveCall {
        val d = call.details
        // A restricted handle gives an empty number and the name "Private caller"; otherwise the
        // name falls back from the allowed caller name to the contact name, then to the number,
        // then to "Unknown caller".
        val number = if (d.handlePresentation == TelecomManager.PRESENTATION_ALLOWED) d.handle?.schemeSpecificPart.orEmpty() else ""
        val name = if (d.handlePresentation != TelecomManager.PRESENTATION_ALLOWED) "Private caller" else when {
            d.callerDisplayNamePresentation == TelecomManager.PRESENTATION_ALLOWED && !d.callerDisplayName.isNullOrBlank() -> d.callerDisplayName
            !d.contactDisplayName.isNullOrBlank() -> d.contactDisplayName.orEmpty()
            else -> number.ifBlank { "Unknown caller" }
        }
        // Accounts are empty when the extras hold none; the post-dial entry is null unless a wait
        // is pending.
        return LiveCall(id, name, number, call.state, d.connectTimeMillis, d.can(Call.Details.CAPABILITY_HOLD), d.can(Call.Details.CAPABILITY_MERGE_CONFERENCE), d.extras?.getParcelableArrayList(Call.AVAILABLE_PHONE_ACCOUNTS) ?: emptyList(), postDial[call], d.disconnectCause.label?.toString().orEmpty())
    }
    private fun publish() {
        // Calls with a parent are left out, so conference children are not listed as separate
        // calls.
        val calls = entries.filterValues { it.parent == null }.map { snapshot(it.key, it.value) }
        // The current error in Calls is carried over, so republishing does not clear it.
        val next = audio.copy(calls = calls, error = Calls.state.value.error)
        proximity.update(next)
        Calls.publish(next)
        // The foreground notification follows a ringing call first, then an active one, ignoring disconnected calls
        val main = calls.filterNot { it.state == Call.STATE_DISCONNECTED }.firstOrNull { it.ringing } ?: calls.filterNot { it.state == Call.STATE_DISCONNECTED }.firstOrNull { it.active } ?: calls.filterNot { it.state == Call.STATE_DISCONNECTED }.firstOrNull()
        if (main == null) { stopForeground(STOP_FOREGROUND_REMOVE); notificationId = null; return }
        val id = CallNotifications.id(main.id); val old = notificationId
        startForeground(id, CallNotifications.build(this, main), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL); notificationId = id
        // Cancelling the old id only after startForeground with the new one leaves exactly one
        // call notification.
        if (old != null && old != id) getSystemService(NotificationManager::class.java).cancel(old)
    }
    internal fun refreshNotifications() = publish()
    /**
     * Each action runs only if the call's current snapshot allows it; unknown ids and action names
     * are ignored.
     */
    internal fun action(id: String, action: String) {
        val call = entries[id] ?: return
        val live = snapshot(id, call)
        when (action) {
            "answer" -> if (live.ringing) call.answer(VideoProfile.STATE_AUDIO_ONLY)
            "reject" -> if (live.ringing) call.reject(false, null)
            "end" -> if (live.state != Call.STATE_DISCONNECTED) call.disconnect()
            "hold" -> if (live.canHold && live.active) call.hold()
            "resume" -> if (live.state == Call.STATE_HOLDING) call.unhold()
            "merge" -> if (live.canMerge) call.mergeConference()
        }
    }
    internal fun tone(id: String, digit: Char) {
        val call = entries[id] ?: return
        if (digit !in "0123456789*#") return
        if (!snapshot(id, call).active) return
        // Presses 100 ms apart: the second cancels the first stop, stops the first tone and plays
        // its own, which stops at 250 ms.
        toneStops.remove(call)?.let(handler::removeCallbacks)
        call.stopDtmfTone(); call.playDtmfTone(digit)
        val stop = Runnable { call.stopDtmfTone(); toneStops.remove(call) }
        toneStops[call] = stop; handler.postDelayed(stop, 150)
    }
    internal fun route(id: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // On API 34 and above the id must match a known endpoint; a failed change is reported
            // through Calls.error.
            val endpoint = endpoints.find { it.identifier.toString() == id } ?: return
            requestCallEndpointChange(endpoint, mainExecutor, object : android.os.OutcomeReceiver<Void, CallEndpointException> { override fun onResult(result: Void?) = Unit; override fun onError(error: CallEndpointException) { Calls.error("Could not change audio output. Try again.") } })
        } else id.toIntOrNull()?.takeIf { it and (oldAudio?.supportedRouteMask ?: 0) != 0 }?.let(::setAudioRoute)
    }
    internal fun selectAccount(id: String, account: PhoneAccountHandle) {
        val call = entries[id] ?: return
        // Only accounts offered in the call's extras are accepted, and the choice is not saved as
        // a default.
        if (account in snapshot(id, call).accounts) call.phoneAccountSelected(account, false)
    }
    internal fun postDial(id: String, proceed: Boolean) {
        val call = entries[id] ?: return
        // Removing the entry first means a second request for the same wait does nothing.
        if (postDial.remove(call) != null) { call.postDialContinue(proceed); publish() }
    }
    override fun onDestroy() {
        proximity.close()
        // Tones are stopped as well, since their pending stop runnables are discarded on the next
        // line.
        callbacks.forEach { (call, callback) -> call.unregisterCallback(callback); call.stopDtmfTone() }
        handler.removeCallbacksAndMessages(null)
        entries.keys.forEach { getSystemService(NotificationManager::class.java).cancel(CallNotifications.id(it)) }
        stopForeground(STOP_FOREGROUND_REMOVE)
        entries.clear(); callbacks.clear(); endpoints = emptyList()
        Calls.detach(this)
        super.onDestroy()
    }
}
