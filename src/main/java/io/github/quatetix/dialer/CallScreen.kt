/*
 * Draws the in-call screen from a CallSession snapshot and reports every tap through the callbacks
 * it is given, changing nothing itself. CallScreen lists each call through LiveCallCard, then the
 * mute and keypad toggles and one chip per audio route. LiveCallCard picks the buttons a call
 * shows from its state and flags. Call ids travel with each callback, so the caller decides which
 * call an action, tone, account or post-dial answer applies to. The only local state is whether
 * the keypad is open and, per active card, a clock that ticks once a second.
 */
package io.github.quatetix.dialer

import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** The in-call screen: each live call with its controls, then mute and the audio routes. */
@Composable
fun CallScreen(
    session: CallSession,
    onAction: (String, String) -> Unit,
    onTone: (String, Char) -> Unit,
    onMute: () -> Unit,
    onRoute: (String) -> Unit,
    onAccount: (String, PhoneAccountHandle) -> Unit,
    onPostDial: (String, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Whether the tone keypad is open; plain remember, so it resets when the activity is
    // recreated.
    var keypad by remember { mutableStateOf(false) }
    // The first call marked active is the one keypad tones go to; with none, the keypad button and
    // the pad are both hidden.
    val active = session.calls.firstOrNull(LiveCall::active)
    Surface(Modifier.fillMaxSize(), color = colors.background) {
        Column(
            Modifier.windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                RoundControl("back", "Close", onClose, colors.surface, colors.onSurface)
            }
            // A session error is shown above the calls but does not hide them.
            session.error?.let { Text(it, color = colors.error) }
            session.calls.forEach { call -> LiveCallCard(call, onAction, onAccount, onPostDial) }
            // Both checks are needed: keypad can stay true after the active call ends, and the pad
            // then disappears until another call is active.
            if (active != null && keypad) DialPad { onTone(active.id, it) }
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                // Mute and keypad use the primary colours while switched on and the
                // surface-variant ones while off.
                Labeled("mute", if (session.muted) "Unmute" else "Mute", onMute, if (session.muted) colors.primary else colors.surfaceVariant,
                    if (session.muted) colors.onPrimary else colors.onSurface)
                if (active != null) Labeled("keypad", "Keypad", { keypad = !keypad }, if (keypad) colors.primary else colors.surfaceVariant,
                    if (keypad) colors.onPrimary else colors.onSurface)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per available route; the selected chip is the route whose id equals
                // session.route, and a tap sends only that id.
                session.routes.forEach { route ->
                    FilterChip(
                        route.id == session.route,
                        { onRoute(route.id) },
                        { Text(route.label) },
                        leadingIcon = { Symbol("speaker", colors.onSurface, Modifier.size(18.dp)) },
                    )
                }
            }
        }
    }
}

/**
 * One call's card: who it is, how long it has been connected, the account choice, post-dial
 * confirmation and the buttons its state allows.
 */
@Composable
private fun LiveCallCard(
    call: LiveCall,
    onAction: (String, String) -> Unit,
    onAccount: (String, PhoneAccountHandle) -> Unit,
    onPostDial: (String, Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    // Used only to look up the label of each phone account offered for selection.
    val telecom = LocalContext.current.getSystemService(TelecomManager::class.java)
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Avatar(call.name, 88)
        Text(call.name, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        // The number is skipped when it is blank or already shown as the name, so it never appears
        // twice.
        if (call.number.isNotBlank() && call.number != call.name) Text(call.number, color = colors.onSurfaceVariant)
        Text(call.label, color = colors.onSurfaceVariant)
        if (call.active) {
            // The time since the call connected, ticking each second.
            var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
            // Keyed on connectedAt, so a new connect time restarts the loop; leaving composition,
            // for example when the call stops being active, cancels it.
            LaunchedEffect(call.connectedAt) {
                while (true) { now = System.currentTimeMillis(); delay(1000) }
            }
            // Whole seconds since connecting, rounded down: a call connected 65 400 ms ago gives
            // 65.
            Text(callDuration((now - call.connectedAt) / 1000), color = colors.onSurfaceVariant)
        }
        // Only while Telecom waits for a phone account: one button per offered handle, labelled
        // from TelecomManager, or with the handle id when no account is found.
        if (call.state == Call.STATE_SELECT_PHONE_ACCOUNT) call.accounts.forEach { account ->
            TextButton({ onAccount(call.id, account) }) { Text(telecom.getPhoneAccount(account)?.label?.toString() ?: account.id) }
        }
        // Shown only while the call has post-dial digits waiting; the answer goes back with the
        // call id and true to send them or false to cancel.
        call.postDial?.let { digits ->
            Text("Send $digits?")
            Row {
                TextButton({ onPostDial(call.id, true) }) { Text("Continue") }
                TextButton({ onPostDial(call.id, false) }) { Text("Cancel") }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Builds a click handler for a named action on this call, so each button below passes
            // only the action name.
            val action = { name: String -> { onAction(call.id, name) } }
            // A ringing call offers only Decline and Answer; every other button waits until it
            // stops ringing.
            if (call.ringing) {
                Labeled("close", "Decline", action("reject"), colors.error, colors.onError)
                Labeled("phone", "Answer", action("answer"), colors.primary, colors.onPrimary)
            } else {
                // Hold needs both the capability and an active call; a held call gets Resume
                // instead, in the primary colour.
                if (call.canHold && call.active) Labeled("hold", "Hold", action("hold"), colors.surfaceVariant, colors.onSurface)
                if (call.state == Call.STATE_HOLDING) Labeled("hold", "Resume", action("resume"), colors.primary, colors.onPrimary)
                if (call.canMerge) Labeled("more", "Merge", action("merge"), colors.surfaceVariant, colors.onSurface)
                // End call shows in every state except disconnected, so a call can also be ended
                // while it is still dialing or connecting.
                if (call.state != Call.STATE_DISCONNECTED) Labeled("phone", "End call", action("end"), colors.error, colors.onError)
            }
        }
    }
}

/** A round control with its text under it. */
@Composable
private fun Labeled(symbol: String, text: String, onClick: () -> Unit, color: Color, content: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Labeled controls are 60 dp, larger than RoundControl's 48 dp default, with the text
        // repeated beneath as a visible label.
        RoundControl(symbol, text, onClick, color, content, 60)
        Text(text, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
    }
}
