/*
 * Shows the call log as grouped rows, with an all/missed filter, a search field revealed by a
 * scroll gesture, a load-more button and a details sheet. Grouping and filtering run again only
 * when the loaded calls, the filter or the query change, and RecentCallItem builds the rows from
 * the resulting groups. A tapped row stores its call in recent, which opens CallDetails until it
 * is dismissed; the details share the section's onCall and load-more action. The helpers below
 * give each row its type text, its short date and its click handlers.
 */
package io.github.quatetix.dialer

import android.content.Intent
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** The recent-calls section: the call log in groups, all or missed, with search and details. */
@Composable
internal fun ColumnScope.RecentCalls(state: PhoneState, model: DialerModel, onCall: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    var missed by rememberSaveable { mutableStateOf(false) }
    var searching by rememberSaveable { mutableStateOf(false) }
    var query by rememberSaveable { mutableStateOf("") }
    // Not saved, so an open details sheet closes when the activity is recreated.
    val recent = remember { mutableStateOf<RecentCall?>(null) }
    val list = rememberLazyListState()
    val groups = remember(state.recents, missed, query) {
        // The missed filter checks only each group's latest call, so a group whose newest call was
        // answered is hidden even if older calls in it were missed.
        groupCalls(state.recents).filter { (!missed || it.latest.type == CallLog.Calls.MISSED_TYPE) && it.matches(query) }
    }
    // Remembered, so the row builder below is rebuilt only when onCall itself changes.
    val onRecentCall = remember(onCall) { { call: RecentCall -> onCall(call.number) } }
    val item = remember(groups, colors, onRecentCall) { RecentCallItem(groups, recent, colors, onRecentCall) }
    // More calls can only exist once the loaded ones have filled the window.
    val more = if (state.recents.size >= state.limit) model::more else null
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(!missed, { missed = false }, PhoneScreenSingletons.allCallsLabel)
        FilterChip(missed, { missed = true }, PhoneScreenSingletons.missedCallsLabel)
    }
    // The field exists only after the search gesture, and the query it edits is kept in saved
    // state.
    if (searching) OutlinedTextField(
        query,
        { query = it },
        Modifier.fillMaxWidth().testTag("search-calls"),
        label = PhoneScreenSingletons.searchCallsLabel,
        leadingIcon = { Symbol("search", colors.onSurfaceVariant, Modifier.size(20.dp)) },
        singleLine = true,
    )
    LazyColumn(
        Modifier.weight(1f).fillMaxWidth().testTag("recent-calls").nestedScroll(rememberCallSearchGesture(list, !searching) { searching = true }),
        state = list,
    ) {
        // Rows are keyed by the id of each group's latest call.
        items(groups.size, { groups[it].latest.id }) { index -> item(this, index) }
        more?.let { more ->
            item { TextButton(more, Modifier.fillMaxWidth().padding(top = 8.dp), content = PhoneScreenSingletons.loadOlderCallsButtonLabel) }
        }
        item(content = PhoneScreenSingletons.spacerTen)
    }
    recent.value?.let { call ->
        CallDetails(
            call,
            state.recents,
            state.loading,
            onDismiss = { recent.value = null },
            onCall = { onCall(call.number) },
            // Only a callable number that no contact holds can become a new contact.
            onContact = if (call.callable && call.contact == null) {
                {
                    context.open(
                        Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
                            .putExtra(ContactsContract.Intents.Insert.PHONE, call.number)
                    )
                }
            } else null,
            onMore = more,
        )
    }
}

/** The text of each CallLog.Calls type. */
internal fun callTypeLabel(type: Int): String = when (type) {
    CallLog.Calls.INCOMING_TYPE -> "Incoming"
    CallLog.Calls.OUTGOING_TYPE -> "Outgoing"
    CallLog.Calls.MISSED_TYPE -> "Missed"
    CallLog.Calls.VOICEMAIL_TYPE -> "Voicemail"
    CallLog.Calls.REJECTED_TYPE -> "Declined"
    CallLog.Calls.BLOCKED_TYPE -> "Blocked"
    CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "Answered elsewhere"
    else -> "Call"
}

/** A row's short date: the time for today, the day and month for this year, else the full date. */
internal fun callDate(date: Long): String {
    val zone = ZoneId.systemDefault()
    val time = Instant.ofEpochMilli(date).atZone(zone)
    val today = LocalDate.now(zone)
    // The choice goes by calendar day in the device zone: the same day shows only the time, the
    // same year the abbreviated month and day, and older calls the full medium date.
    return when {
        time.toLocalDate() == today -> time.format(DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT))
        // The fixed "MMM d" pattern still takes its month names from the default locale.
        time.year == today.year -> time.format(DateTimeFormatter.ofPattern("MMM d"))
        else -> time.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
}

/** A tap on a row opens its details. */
internal fun recentAction(item: RecentCall, recent: MutableState<RecentCall?>): () -> Unit = { recent.value = item }

/**
 * Builds a row's call handler around its own item, so one shared onCall serves every row.
 */
internal fun callAction(onCall: (RecentCall) -> Unit, item: RecentCall): () -> Unit = { onCall(item) }
