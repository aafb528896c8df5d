/*
 * Process-wide bridge between the UI and the one attached AuroraInCallService. The service pushes
 * whole CallSession snapshots through publish, and UI callers read state and forward commands to
 * the service. Each command is dropped silently while no service is attached, and attaching or
 * detaching resets the session to defaults.
 */
package io.github.quatetix.dialer

import android.telecom.PhoneAccountHandle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object Calls {
    private val mutable = MutableStateFlow(CallSession())
    val state: StateFlow<CallSession> = mutable.asStateFlow()
    var service: AuroraInCallService? = null
        private set
    var screenVisible = false
        private set

    fun visible(value: Boolean) {
        if (screenVisible != value) {
            screenVisible = value
            service?.refreshNotifications()
        }
    }

    fun attach(value: AuroraInCallService) {
        service = value
        mutable.value = CallSession()
    }

    /**
     * Only clears when this same instance is still attached, so a stale service detaching late
     * cannot wipe a newer one.
     */
    fun detach(value: AuroraInCallService) {
        if (service == value) {
            service = null
            mutable.value = CallSession()
        }
    }

    fun publish(value: CallSession) { mutable.value = value }
    fun error(value: String) { mutable.value = mutable.value.copy(error = value) }
    fun action(id: String, action: String) { service?.action(id, action) }
    fun tone(id: String, digit: Char) { service?.tone(id, digit) }
    fun mute() { service?.setMuted(!mutable.value.muted) }
    fun route(id: String) { service?.route(id) }
    fun account(id: String, account: PhoneAccountHandle) { service?.selectAccount(id, account) }
    fun postDial(id: String, proceed: Boolean) { service?.postDial(id, proceed) }
}
