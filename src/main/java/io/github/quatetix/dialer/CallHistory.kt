/*
 * Groups recent calls for the history list, tests those groups against a search query, gathers
 * every call tied to one selected call, and formats call lengths. groupCalls keeps the input order
 * and merges only neighbouring calls, so the list should already be sorted the way it is shown.
 * Grouping compares dial symbols, while relatedCalls compares numbers cleaned by DialInput.clean.
 */
package io.github.quatetix.dialer

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * A call joins the group before it only if both calls are callable and share dial symbols, type,
 * account and local day. With A, B, A in that order, the result is three groups, not two.
 */
internal fun groupCalls(calls: List<RecentCall>, zone: ZoneId = ZoneId.systemDefault()): List<CallGroup> {
    val out = mutableListOf<MutableList<RecentCall>>()
    for (call in calls) {
        val current = out.lastOrNull()?.lastOrNull()
        if (current != null &&
            call.callable &&
            current.callable &&
            call.key == current.key &&
            call.type == current.type &&
            call.account == current.account &&
            call.zonedDay(zone) == current.zonedDay(zone)
        ) out.last() += call
        else out += mutableListOf(call)
    }
    return out.map { CallGroup(it.toList()) }
}

/**
 * Midnight is judged in the given zone, so two calls an hour apart can fall into separate groups
 * in one zone and share a group in another.
 */
private fun RecentCall.zonedDay(zone: ZoneId): LocalDate =
    Instant.ofEpochMilli(date).atZone(zone).toLocalDate()

// Digits and dial symbols, in their original order.
private val RecentCall.key: String
    get() = number.filter { it.isDigit() || it in "+*#,;" }

/**
 * The digits-only test runs only when every letter or digit in the query is a digit. "555-12"
 * compares "55512" against the number's digits, but "bob5" does not.
 */
internal fun CallGroup.matches(query: String): Boolean {
    val text = query.trim()
    val digits = query.filter(Char::isDigit)
    // A blank or whitespace-only query matches every group.
    if (text.isEmpty()) return true
    return calls.any { call ->
        call.displayName.contains(text, ignoreCase = true) ||
            call.callable && (
                call.number.contains(text, ignoreCase = true) ||
                    digits.isNotEmpty() && digits.length == text.count { it.isDigit() || it.isLetter() } &&
                    call.number.filter(Char::isDigit).contains(digits)
                )
    }
}

/**
 * Selected is appended so it is always kept. distinctBy keeps the first copy, so a history entry
 * with the same id wins. When both calls have a contact, the contact id and lookup must both
 * match; otherwise the cleaned numbers must match. Results run newest first, and equal dates fall
 * back to the higher id.
 */
internal fun relatedCalls(selected: RecentCall, history: List<RecentCall>): List<RecentCall> {
    if (!selected.callable) return listOf(selected)
    return (history + selected).distinctBy(RecentCall::id).filter { call ->
        val contact = selected.contact
        val otherContact = call.contact
        val sameIdentity = if (contact != null && otherContact != null)
            otherContact.id == contact.id && otherContact.lookup == contact.lookup
        else call.relatedNumber == selected.relatedNumber
        call.id == selected.id || call.callable && sameIdentity
    }.sortedWith(compareByDescending<RecentCall> { it.date }.thenByDescending { it.id })
}

private val RecentCall.relatedNumber: String
    get() = DialInput.clean(number)

/**
 * 3725 gives "1 hr 2 min 5 sec", 3600 gives "1 hr", and 0 or any negative value gives "0 sec".
 */
internal fun callDuration(seconds: Long): String {
    val clamped = seconds.coerceAtLeast(0)
    val h = clamped / 3_600
    val m = clamped % 3_600 / 60
    val s = clamped % 60
    return buildList {
        if (h > 0) add("$h hr")
        if (m > 0) add("$m min")
        if (s > 0 || clamped == 0L) add("$s sec")
    }.joinToString(" ")
}
