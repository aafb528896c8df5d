package io.github.quatetix.dialer

/** Call-log entries shown together as one row with a count; the first entry is the latest. */
data class CallGroup(val calls: List<RecentCall>) {
    /**
     * first() throws on an empty list, so every group needs a call.
     */
    val latest get() = calls.first()
    val count get() = calls.size
}
