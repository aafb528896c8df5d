/*
 * Shows a full-screen modal dialog with the details of one recent call, plus the other calls from
 * the loaded history that relatedCalls links to it. CallDetails builds the outer shell: a backdrop
 * that dismisses on tap, a centered card with a size limit, a lazy list and a button row.
 * DialogContent fills that list with keyed items: the contact header, the selected call, a
 * heading, then either an empty message or one CallOccurrence per related call, and an optional
 * load-more button. CallOccurrence draws one call: its direction, time and date, and then either a
 * missed-style status or its duration. When onContact or onMore is null, the matching button is
 * left out.
 */
package io.github.quatetix.dialer

import android.provider.CallLog
import android.text.format.DateFormat
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.util.Date

/**
 * loading only affects the load-more button, and onCall can only be reached through "Call again",
 * which appears just for callable calls.
 */
@Composable
fun CallDetails(
    call: RecentCall,
    history: List<RecentCall>,
    loading: Boolean,
    onDismiss: () -> Unit,
    onCall: () -> Unit,
    onContact: (() -> Unit)?,
    onMore: (() -> Unit)?,
) {
    val colors = MaterialTheme.colorScheme
    // This list is recomputed only when call or history changes. Dropping the entry with the
    // selected id keeps that call from showing twice, since DialogContent always draws it
    // separately under its own key.
    val related = remember(call, history) {
        relatedCalls(call, history).filterNot { it.id == call.id }
    }
    // Turning off the platform default width lets the dialog content fill the window, so the
    // backdrop box covers the whole screen and catches taps outside the card.
    Dialog(
        onDismissRequest = onDismiss,
        properties =
            DialogProperties(
                usePlatformDefaultWidth = false,
            ),
    ) {
        // Any tap on the backdrop dismisses the dialog. The safe-drawing insets plus 20dp of
        // padding keep the card clear of system bars and cutouts, and they also shrink the
        // maxHeight that the card below is capped to.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .testTag("call-details-backdrop")
                .pointerInput(onDismiss) { detectTapGestures { onDismiss() } }
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The card is full width up to 520dp, and no taller than the space left in the
            // backdrop. Its tap detector is keyed on Unit because it never changes, while the
            // backdrop's detector is keyed on onDismiss so it restarts with a new callback.
            Surface(
                modifier =
                    Modifier
                        .widthIn(max = 520.dp)
                        .fillMaxWidth()
                        .heightIn(max = maxHeight)
                        .testTag("call-details")
                        .pointerInput(Unit) {
                            // Swallow taps that originate inside the dialog surface.
                            detectTapGestures { }
                        },
                shape = RoundedCornerShape(26.dp),
                color = colors.surface,
                border = BorderStroke(1.dp, colors.outline.copy(alpha = 0.4f)),
            ) {
                Column(
                    Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text("Call details", color = colors.onSurfaceVariant, fontSize = 13.sp)
                    // A weight without fill lets a short list take only the height it needs. A
                    // long list gets just the space left after the title and button row, so the
                    // buttons stay visible and the list scrolls.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .testTag("call-details-history"),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        DialogContent(call, related, loading, onContact, onMore, colors)
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        TextButton(onClick = onDismiss) { Text("Done") }
                        if (call.callable) {
                            FilledTonalButton(
                                onClick = onCall,
                                modifier = Modifier.padding(start = 8.dp),
                            ) { Text("Call again") }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Items of the details list: the contact header, the selected call and the
 * other calls from the loaded history.
 */
private fun LazyListScope.DialogContent(
    call: RecentCall,
    related: List<RecentCall>,
    loading: Boolean,
    onContact: (() -> Unit)?,
    onMore: (() -> Unit)?,
    colors: ColorScheme,
) {
    item(key = "contact") {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Non-callable calls pass an empty name to Avatar, so the same rule that hides the
                // number and label below also keeps the name out of the avatar.
                Avatar(if (call.callable) call.name else "", 52)
                Column(Modifier.weight(1f)) {
                    Text(call.displayName, fontSize = 21.sp, fontWeight = FontWeight.SemiBold)
                    // The number goes under the display name only for a callable call that has a
                    // non-blank name.
                    if (call.callable && call.name.isNotBlank()) {
                        Text(
                            call.number,
                            color = colors.onSurfaceVariant,
                            fontSize = 14.sp,
                        )
                    }
                    if (call.callable && call.label.isNotBlank()) {
                        Text(
                            call.label,
                            color = colors.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // The lambda parameter shadows the nullable argument, so inside it onContact is the
            // non-null callback.
            onContact?.let { onContact ->
                TextButton(
                    onClick = onContact,
                    contentPadding = PaddingValues(0.dp),
                ) { Text("Create new contact") }
            }
        }
    }
    // The tapped call is shown once, highlighted; `related` already excludes it.
    item(key = "selected") { CallOccurrence(call, selected = true) }
    // The heading and its subtitle always appear, even when related is empty.
    item(key = "heading") {
        Text("Other recent calls", fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 4.dp))
        Text("From loaded call history", color = colors.onSurfaceVariant, fontSize = 12.sp)
    }
    // This message only takes the place of the related rows, so the load-more button can still
    // follow it and fetch more history.
    if (related.isEmpty()) item(key = "empty") {
        Text("No other calls in loaded history", color = colors.onSurfaceVariant, fontSize = 13.sp)
    }
    // Items are keyed by call id, and LazyColumn requires keys to be unique, so related must not
    // hold two calls with the same id.
    items(related.size, key = { related[it].id }) { CallOccurrence(related[it], selected = false) }
    // While loading is true the button is disabled and its text changes, which stops repeated taps
    // from requesting the same page again.
    onMore?.let { onMore ->
        item(key = "more") {
            TextButton(onClick = onMore, modifier = Modifier.fillMaxWidth(), enabled = !loading) {
                Text(if (loading) "Loading older calls…" else "Load older calls")
            }
        }
    }
}

@Composable
private fun CallOccurrence(call: RecentCall, selected: Boolean) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Missed, rejected and blocked calls count as missed-like. They get the error color and a
    // status line in place of a duration.
    val missedLike = call.type in listOf(CallLog.Calls.MISSED_TYPE, CallLog.Calls.REJECTED_TYPE, CallLog.Calls.BLOCKED_TYPE)
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("call-occurrence:${call.id}"),
        shape = RoundedCornerShape(16.dp),
        color = (if (selected) colors.primary else colors.surfaceVariant).copy(alpha = if (selected) 0.09f else 0.45f),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // Only outgoing calls get the "arrow" symbol. Every other type, missed-like ones
                // included, uses "incoming", and only the tint tells them apart.
                Symbol(
                    if (call.type == CallLog.Calls.OUTGOING_TYPE) "arrow" else "incoming",
                    if (missedLike) colors.error else colors.primary,
                    Modifier.size(18.dp),
                )
                Text(
                    callTypeLabel(call.type),
                    modifier = Modifier.weight(1f),
                    color = if (missedLike) colors.error else colors.onSurface,
                    fontWeight = FontWeight.Medium,
                )
                // call.date is passed to Date as epoch milliseconds. The time uses Android's
                // context-aware format, which follows the device's 12 or 24-hour setting.
                Text(
                    DateFormat.getTimeFormat(context).format(Date(call.date)),
                    color = colors.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            }
            // The date line uses java.text's MEDIUM style in the default locale, apart from the
            // time formatted above.
            Text(
                java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(Date(call.date)),
                color = colors.onSurfaceVariant,
                fontSize = 13.sp,
            )
            // Label and number for the other calls; the contact header already shows them
            // for the selected call.
            if (call.callable && !selected) {
                // Blank parts are dropped before joining, so label "Work" and number "12345" give
                // "Work · 12345", while a blank label gives just "12345".
                Text(
                    listOf(call.label, call.number).filter { it.isNotBlank() }.joinToString(" · "),
                    color = colors.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Missed calls read "Not answered", while rejected and blocked calls repeat their type
            // label here.
            if (missedLike) {
                Text(
                    if (call.type == CallLog.Calls.MISSED_TYPE) "Not answered" else callTypeLabel(call.type),
                    color = colors.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            } else {
                // Giving the duration text the weight, aligned to the end, makes a long duration
                // wrap within the space left instead of pushing the "Call duration" label aside.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("Call duration", color = colors.onSurfaceVariant, fontSize = 13.sp)
                    Text(
                        callDuration(call.duration),
                        modifier = Modifier.padding(start = 12.dp).weight(1f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}
