/*
 * Draws one row of a lazily built recent-calls list. The object is built with the call groups, a
 * shared state holding the selected recent call, a color scheme and a callback that places a call.
 * Each invoke call then draws the row at one index from the group's latest call. Tapping the row
 * runs an action from recentAction, built from that call and the shared state. The trailing phone
 * button, shown only for callable entries, runs an action from callAction.
 */
package io.github.quatetix.dialer

import android.provider.CallLog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Row of the recent calls list: one entry per group, showing its latest call. */
internal class RecentCallItem(
    private val items: List<CallGroup>,
    private val recent: MutableState<RecentCall?>,
    private val colors: ColorScheme,
    private val onCall: (RecentCall) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since list indexing throws otherwise; the row shows
        // only the group's latest call, with the group size used only for the count suffix.
        val group = items[index]
        val item = group.latest
        // Keying remember on recent and item keeps the same click lambda across recompositions and
        // rebuilds it only when either key changes.
        val action = remember(recent, item) { recentAction(item, recent) }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("call-row:${item.id}")
                .clickable(onClick = action)
                .padding(vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Entries that cannot be called pass an empty name to Avatar instead of item.name.
            Avatar(if (item.callable) item.name else "", 48)
            Column(Modifier.weight(1f).padding(start = 12.dp, end = 8.dp)) {
                // Missed calls draw the name in the error color; every other call type uses
                // onSurface.
                Text(
                    item.displayName,
                    color = if (item.type == CallLog.Calls.MISSED_TYPE) colors.error else colors.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only outgoing calls get the "arrow" symbol; all other types, missed
                    // included, get "incoming".
                    Symbol(
                        if (item.type == CallLog.Calls.OUTGOING_TYPE) "arrow" else "incoming",
                        colors.onSurfaceVariant,
                        Modifier.size(15.dp),
                    )
                    // A blank label falls back to the call type's label, and groups of more than
                    // one add their size, so label "Mobile" with count 3 reads "Mobile (3)".
                    Text(
                        (item.label.ifBlank { callTypeLabel(item.type) }) +
                            if (group.count > 1) " (${group.count})" else "",
                        color = colors.onSurfaceVariant,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Text(
                callDate(item.date),
                modifier = Modifier.widthIn(max = 82.dp).padding(end = 10.dp),
                color = colors.onSurfaceVariant,
                fontSize = 12.sp,
                textAlign = TextAlign.End,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (item.callable) {
                val call = remember(onCall, item) { callAction(onCall, item) }
                RoundControl("phone", "Call ${item.displayName}", call, color = colors.primary, content = colors.surface)
            } else {
                // Keeps a 48 dp gap in place of the call button for rows that cannot be called.
                Spacer(Modifier.size(48.dp))
            }
        }
        // The 60 dp indent equals the 48 passed to Avatar plus the column's 12 dp start padding.
        HorizontalDivider(Modifier.padding(start = 60.dp), color = colors.outline.copy(alpha = 0.45f))
    }
}
