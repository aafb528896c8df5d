/*
 * Forwards a notification's action broadcast to Calls.action, with the call id taken from its
 * aurora-call data URI.
 */
package io.github.quatetix.dialer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Takes the "reject" and "end" actions of the call notifications. */
class CallActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The call id is the scheme-specific part, e.g. "aurora-call:42" acts on call "42".
        val action = intent.action ?: return
        // Broadcasts of any other scheme are dropped before Calls sees them.
        if (intent.data?.scheme != "aurora-call") return
        intent.data?.schemeSpecificPart?.let { Calls.action(it, action) }
    }
}
