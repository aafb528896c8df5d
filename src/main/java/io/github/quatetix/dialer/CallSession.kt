/*
 * Snapshot of the live calls, mute flag, available and selected audio route, error text and
 * earpiece flag.
 */
package io.github.quatetix.dialer

data class CallSession(
    val calls: List<LiveCall> = emptyList(),
    val muted: Boolean = false,
    val routes: List<AudioRoute> = emptyList(),
    val route: String? = null,
    val error: String? = null,
    val earpiece: Boolean = false,
)
