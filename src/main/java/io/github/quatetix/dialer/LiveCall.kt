/*
 * Snapshot of one telecom call with flags and a status text derived from its android.telecom.Call
 * state.
 */
package io.github.quatetix.dialer

import android.telecom.Call
import android.telecom.PhoneAccountHandle

data class LiveCall(
    val id: String,
    val name: String,
    val number: String,
    val state: Int,
    val connectedAt: Long,
    val canHold: Boolean,
    val canMerge: Boolean,
    val accounts: List<PhoneAccountHandle>,
    val postDial: String? = null,
    val endReason: String = "",
) {
    /**
     * Simulated ringing counts as ringing, so both states get the same incoming treatment.
     */
    val ringing: Boolean get() = state == Call.STATE_RINGING || state == Call.STATE_SIMULATED_RINGING
    val active: Boolean get() = state == Call.STATE_ACTIVE
    val label: String get() = when (state) {
        Call.STATE_DIALING, Call.STATE_CONNECTING -> "Calling…"
        Call.STATE_RINGING, Call.STATE_SIMULATED_RINGING -> "Incoming call"
        Call.STATE_HOLDING -> "On hold"
        Call.STATE_ACTIVE -> "Connected"
        Call.STATE_SELECT_PHONE_ACCOUNT -> "Choose calling account"
        // A non-blank endReason replaces the generic text only once the call is disconnected; in
        // every other state it is ignored.
        Call.STATE_DISCONNECTED -> endReason.ifBlank { "Call ended" }
        Call.STATE_DISCONNECTING -> "Ending call…"
        else -> "Connecting…"
    }
}
