/*
 * Contact with its phone numbers; uri joins id and lookup key into a contacts lookup URI.
 */
package io.github.quatetix.dialer

import android.net.Uri
import android.provider.ContactsContract

data class PhoneContact(
    val id: Long,
    val lookup: String,
    val name: String,
    val numbers: List<String>,
    val starred: Boolean,
) {
    val uri: Uri get() = ContactsContract.Contacts.getLookupUri(id, lookup)
}
