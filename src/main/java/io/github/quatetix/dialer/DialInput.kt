/*
 * Normalizes dial strings by keeping only digits and +*#,; from raw text or a tel: URI minus its
 * query, capped at 128 characters after filtering.
 */
package io.github.quatetix.dialer

import android.net.Uri
import io.github.quatetix.shared.ContactInitials

object DialInput {
    fun fromUri(uri: Uri?): String {
        if (uri?.scheme != "tel") return ""
        return clean(uri.schemeSpecificPart.substringBefore('?'))
    }

    fun clean(value: String): String = buildString {
        value.forEach { if (it in "0123456789+*#,;") append(it) }
    }.take(128)

    fun initials(name: String): String = ContactInitials.display(name)
}
