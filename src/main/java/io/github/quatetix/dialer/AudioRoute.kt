/*
 * Immutable description of one selectable audio output, marking whether it is the earpiece.
 */
package io.github.quatetix.dialer

data class AudioRoute(val id: String, val label: String, val earpiece: Boolean = false)
