/*
 * Turns a person's name into at most two display initials.
 */
package io.github.quatetix.shared

object ContactInitials {
    /**
     * The first letter of the first and the last word, upper-cased: "ada king lovelace" gives
     * "AL", "Ada" gives "A". Words without a letter are skipped, so a number gives "".
     */
    fun display(name: String): String {
        val letters = name.split(' ', '\t', '\n').mapNotNull { word -> word.firstOrNull(Char::isLetter) }
        // drop(1) stops a one-word name from giving its letter twice.
        return listOfNotNull(letters.firstOrNull(), letters.drop(1).lastOrNull()).joinToString("").uppercase()
    }
}
