/*
 * Holds a proximity screen-off wake lock while the audio goes to the earpiece and a call is
 * active, dialing or connecting, and releases it in every other case. update is meant to run on
 * every session change. close drops the lock, and a later update creates a new one.
 */
package io.github.quatetix.dialer

import android.content.Context
import android.os.PowerManager
import android.telecom.Call

class CallProximity(private val context: Context) : AutoCloseable {
    private val power = context.getSystemService(PowerManager::class.java)
    private var lock: PowerManager.WakeLock? = null

    fun update(session: CallSession) {
        val active = session.calls.any {
            it.state == Call.STATE_ACTIVE || it.state == Call.STATE_DIALING || it.state == Call.STATE_CONNECTING
        }
        if (!session.earpiece || !active) { close(); return }
        // On devices without proximity wake-lock support, the call simply continues with the
        // screen left on.
        if (!power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
        val lock = lock ?: power.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "${context.packageName}:call-proximity"
        ).apply { setReferenceCounted(false) }.also { lock = it }
        if (!lock.isHeld) lock.acquire()
    }

    override fun close() {
        lock?.takeIf(PowerManager.WakeLock::isHeld)?.release()
        lock = null
    }
}
