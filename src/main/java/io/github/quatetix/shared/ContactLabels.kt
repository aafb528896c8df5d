/*
 * Formats a phone-type label for display; a blank label comes out as an empty string.
 */
package io.github.quatetix.shared

object ContactLabels {
    /**
     * A phone-type label as the app shows it: trimmed, inner white space folded to one space and
     * the first letter upper-cased, so " work  fax" gives "Work fax".
     */
    fun display(label: String): String =
        label.trim().split(Regex("\\s+")).joinToString(" ").replaceFirstChar(Char::uppercaseChar)
}
