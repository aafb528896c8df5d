/*
 * Models one call-log entry, using its presentation code to decide whether it can be called back
 * and which name to show.
 */
package io.github.quatetix.dialer

import android.provider.CallLog

data class RecentCall(
    val id:           Long,
    val name:         String,
    val number:       String,
    val type:         Int,
    val date:         Long,
    val duration:     Long,
    val presentation: Int,
    val label:        String = "",
    val account:      String = "",
    val contact:      PhoneContact? = null,
) {
    /**
     * Requires the presentation to be allowed, so payphone and private entries are never callable,
     * and requires DialInput.clean to leave non-blank text.
     */
    val callable: Boolean get() = presentation == CallLog.Calls.PRESENTATION_ALLOWED &&
        DialInput.clean(number).isNotBlank()
    val displayName: String get() = when (presentation) {
        // A blank name falls back to the number, and a blank number falls back to "Unknown
        // caller". Any code other than these three also shows "Unknown caller".
        CallLog.Calls.PRESENTATION_ALLOWED -> name.ifBlank { number.ifBlank { "Unknown caller" } }
        CallLog.Calls.PRESENTATION_RESTRICTED -> "Private caller"
        CallLog.Calls.PRESENTATION_PAYPHONE -> "Payphone"
        else -> "Unknown caller"
    }
}
