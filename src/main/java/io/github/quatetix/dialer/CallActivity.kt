/*
 * Shows the in-call screen: an "answer" intent is forwarded to Calls, the UI is drawn from
 * Calls.state with the Calls handlers wired in, Calls is told when the screen is in front, and the
 * activity closes 1.6 seconds after the call list becomes empty.
 */
package io.github.quatetix.dialer

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import kotlinx.coroutines.delay

/** In-call screen, shown over the lock screen and turning the screen on. */
class CallActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        // Only on a fresh start, so recreating the activity does not answer the same call a second
        // time.
        if (savedInstanceState == null) handleAction(intent)
        setContent {
            AuroraTheme {
                val session by Calls.state.collectAsState()
                // Close shortly after the last call has gone away.
                LaunchedEffect(session.calls.isEmpty()) {
                    if (session.calls.isEmpty()) {
                        delay(1600)
                        finish()
                    }
                }
                CallScreen(
                    session,
                    Calls::action,
                    Calls::tone,
                    Calls::mute,
                    Calls::route,
                    Calls::account,
                    Calls::postDial,
                    ::finish,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleAction(intent)
    }

    private fun handleAction(intent: Intent) {
        // Ignores intents unless both the action is "answer" and the URI scheme is "aurora-call";
        // the scheme-specific part goes to Calls.action.
        if (intent.action != "answer" || intent.data?.scheme != "aurora-call") return
        intent.data?.schemeSpecificPart?.let { Calls.action(it, "answer") }
    }

    override fun onResume() {
        super.onResume()
        Calls.visible(true)
    }

    override fun onPause() {
        Calls.visible(false)
        super.onPause()
    }
}
