/*
 * Holds fixed composable lambdas for labels and spacers as vals of one object, so each is built
 * once and the same instance is passed on every recomposition.
 */
package io.github.quatetix.dialer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content lambdas used by the phone screen.
internal object PhoneScreenSingletons {
    /**
     * These receiver-less lambdas fit slots typed () -> Unit, such as label or text parameters,
     * and show fixed English text.
     */
    val searchCallsLabel: @Composable () -> Unit = { Text("Search calls") }
    val allCallsLabel: @Composable () -> Unit = { Text("All calls") }
    val missedCallsLabel: @Composable () -> Unit = { Text("Missed calls") }
    val allContactsLabel: @Composable () -> Unit = { Text("All contacts") }
    val favoritesLabel: @Composable () -> Unit = { Text("Favorites") }
    val refreshLabel: @Composable () -> Unit = { Text("Refresh") }
    /**
     * The RowScope receiver matches Material3 button content slots, so these go straight in as a
     * button's content.
     */
    val retryButtonLabel: @Composable RowScope.() -> Unit = { Text("Retry") }
    val setDefaultButtonLabel: @Composable RowScope.() -> Unit = { Text("Set default") }
    val openSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text("Open Android settings") }
    val loadMoreContactsButtonLabel: @Composable RowScope.() -> Unit = { Text("Load more contacts") }
    /**
     * The LazyItemScope receiver lets this serve directly as a lazy list item, adding an 8 dp
     * vertical gap; spacerTen adds 10 dp.
     */
    val spacerEight: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(8.dp)) }
    val allowContactsLabel: @Composable RowScope.() -> Unit = { Text("Allow contacts to show caller names") }
    val loadOlderCallsButtonLabel: @Composable RowScope.() -> Unit = { Text("Load older calls") }
    val spacerTen: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(10.dp)) }
    val viewContactButtonLabel: @Composable RowScope.() -> Unit = { Text("View contact") }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
