/*
 * Holds one immutable snapshot of dialer state: contacts, recent calls, permission flags, search
 * query, loading and error status, and incoming-call access. As a data class of vals, it changes
 * only through a new instance, such as from copy.
 */
package io.github.quatetix.dialer

data class PhoneState(
    val contacts:      List<PhoneContact> = emptyList(),
    val recents:       List<RecentCall>   = emptyList(),
    val contactsAllowed: Boolean          = false,
    val recentsAllowed:  Boolean          = false,
    val default:         Boolean          = false,
    val query:           String           = "",
    val loading:         Boolean          = false,
    val error:           String?          = null,
    val limit:           Int              = 200,
    val incomingAccess:  IncomingCallAccess = IncomingCallAccess(),
)
