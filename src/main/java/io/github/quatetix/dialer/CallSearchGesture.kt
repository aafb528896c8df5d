/*
 * Adds a pull-down gesture to the top of a lazy list: downward drag left over once the list can no
 * longer scroll up adds up, and reveal runs once the total reaches 56dp. The distance is reset
 * whenever scrolling stops being a downward user drag at the top, and at every fling.
 */
package io.github.quatetix.dialer

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp

@Composable
fun rememberCallSearchGesture(
    list: LazyListState,
    enabled: Boolean,
    reveal: () -> Unit
): NestedScrollConnection {
    val enabledState = rememberUpdatedState(enabled)
    val revealState = rememberUpdatedState(reveal)
    val density = LocalDensity.current
    val threshold = with(density) { 56.dp.toPx() }
    // The connection is rebuilt only when the list or the pixel threshold changes. enabled and
    // reveal are read through updated state, so new values take effect without rebuilding it.
    return remember(list, threshold) {
        object : NestedScrollConnection {
            private var distance = 0f
            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                // A positive available.y is downward drag that the list could not use.
                if (source != NestedScrollSource.UserInput || !enabledState.value || list.canScrollBackward || available.y <= 0f) {
                    distance = 0f
                    return Offset.Zero
                }
                distance += available.y
                // At density 2 the threshold is 112px, so two drag steps that leave 60px each add
                // up to 120 and trigger reveal once before the counter resets.
                if (distance >= threshold) {
                    distance = 0f
                    revealState.value()
                }
                // Claiming the leftover drag keeps it from being passed on to parent scroll
                // handlers.
                return Offset(0f, available.y)
            }

            /**
             * The counter resets when a fling starts, so a new gesture does not add to the drag
             * before it.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                distance = 0f
                return Velocity.Zero
            }
        }
    }
}
