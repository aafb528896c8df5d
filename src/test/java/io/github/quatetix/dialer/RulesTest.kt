/*
 * Checks the app's rules directly, without any screen: dial-number cleaning, caller and call
 * labels, call grouping and search, related calls, durations and the order of incoming-call access
 * issues. It also checks the manifest and resources as Robolectric loads them. Each test builds
 * values by hand and compares outputs, so its worked examples pin down the rules that the screens
 * tested elsewhere rest on.
 */
package io.github.quatetix.dialer

import android.content.pm.PackageManager
import android.graphics.drawable.AdaptiveIconDrawable
import android.net.Uri
import android.provider.CallLog.Calls
import android.telecom.Call
import io.github.quatetix.shared.ContactInitials
import io.github.quatetix.shared.ContactLabels
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on, and the app's manifest and resources as Android loads them. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Builds a RecentCall with a 30-second duration and an empty name; the default date of
     * 1,000,000 ms times the id makes a higher id a newer call.
     */
    private fun recent(id: Long, number: String, type: Int = Calls.INCOMING_TYPE, date: Long = 1_000_000L * id,
        presentation: Int = Calls.PRESENTATION_ALLOWED, name: String = "", contact: PhoneContact? = null) =
        RecentCall(id, name, number, type, date, 30, presentation, contact = contact)

    @Test fun manifestAndResourcesLoad() {
        val app = Device.app
        val info = app.packageManager.getApplicationInfo(app.packageName, 0)
        assertEquals(R.style.Theme_Aurora, info.theme)
        assertEquals(R.mipmap.ic_aurora, info.icon)
        assertEquals("Aurora Dialer", app.getString(R.string.app_name))
        assertTrue(app.getDrawable(R.mipmap.ic_aurora) is AdaptiveIconDrawable)
        assertEquals("data-extraction-rules", app.resources.getXml(R.xml.data_extraction_rules).run { next(); next(); name })
        listOf(R.drawable.ic_aurora_background, R.drawable.ic_aurora_foreground, R.drawable.ic_aurora_monochrome, R.drawable.ic_aurora_notification)
            .forEach { assertTrue(app.getDrawable(it)!!.intrinsicWidth > 0) }
        // A DIAL intent limited to this package must resolve to MainActivity, which checks the
        // manifest's dial filter as Android matches it.
        val dial = android.content.Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:1")).setPackage(app.packageName)
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(dial, PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo.name)
    }

    @Test fun contactInitialsAndLabels() {
        // Initials take the first letters of the first and last words, so three words give AL;
        // surrounding spaces are ignored, and a text with no letters gives none.
        assertEquals("AL", ContactInitials.display("ada king lovelace"))
        assertEquals("A", ContactInitials.display("  Ada "))
        assertEquals("", ContactInitials.display("+1 555 0100"))
        // Labels trim, collapse runs of spaces and capitalise only the first letter.
        assertEquals("Work fax", ContactLabels.display(" work  fax"))
        assertEquals("", ContactLabels.display(""))
    }

    @Test fun dialInput() {
        // Only digits, + and the keypad symbols survive, and 200 digits are cut to 128.
        assertEquals("+15550102", DialInput.clean("+1 (555) 010-2?x"))
        assertEquals(128, DialInput.clean("1".repeat(200)).length)
        // %23 decodes to #, and nothing after ? is kept, so the 1 in x=1 adds no digit and the
        // result is *31#5550100. Any other scheme, or a null URI, gives an empty number.
        assertEquals("*31#5550100", DialInput.fromUri(Uri.parse("tel:*31%23 555-0100?x=1")))
        assertEquals("", DialInput.fromUri(Uri.parse("sip:5550100")))
        assertEquals("", DialInput.fromUri(null))
    }

    @Test fun recentCallPresentation() {
        // A number of only spaces and a dash is not callable, and neither is any restricted call.
        assertTrue(recent(1, "555").callable)
        assertFalse(recent(1, "  -").callable)
        assertFalse(recent(1, "555", presentation = Calls.PRESENTATION_RESTRICTED).callable)
        // displayName prefers the name, then the number, then Unknown caller. Presentation
        // overrides both: restricted shows Private caller even with a name, and unknown
        // presentation hides a known number.
        assertEquals("Ann", recent(1, "555", name = "Ann").displayName)
        assertEquals("555", recent(1, "555").displayName)
        assertEquals("Unknown caller", recent(1, "").displayName)
        assertEquals("Private caller", recent(1, "555", presentation = Calls.PRESENTATION_RESTRICTED, name = "Ann").displayName)
        assertEquals("Payphone", recent(1, "555", presentation = Calls.PRESENTATION_PAYPHONE).displayName)
        assertEquals("Unknown caller", recent(1, "555", presentation = Calls.PRESENTATION_UNKNOWN).displayName)
    }

    @Test fun liveCallLabels() {
        fun live(state: Int, reason: String = "") = LiveCall("1", "Ann", "555", state, 0, false, false, emptyList(), endReason = reason)
        // Simulated ringing counts as ringing and is labelled as an incoming call; a disconnected
        // call shows its end reason when one is given.
        assertTrue(live(Call.STATE_SIMULATED_RINGING).ringing)
        assertEquals("Incoming call", live(Call.STATE_SIMULATED_RINGING).label)
        assertEquals("Call ended", live(Call.STATE_DISCONNECTED).label)
        assertEquals("Busy", live(Call.STATE_DISCONNECTED, "Busy").label)
        assertEquals("Choose calling account", live(Call.STATE_SELECT_PHONE_ACCOUNT).label)
        assertEquals("Connecting…", live(Call.STATE_NEW).label)
    }

    @Test fun groupingAndSearch() {
        // One day in milliseconds; in UTC, a date 300 ms past it and a date of 200 ms fall on
        // different days.
        val day = 86_400_000L
        val calls = listOf(
            recent(6, "+1 555-0100", date = day + 600), recent(5, "+15550100", date = day + 500),
            recent(4, "+15550100", Calls.OUTGOING_TYPE, date = day + 400), recent(3, "+15550100", date = day + 300),
            recent(2, "+15550100", date = 200), recent(1, "", date = 100), recent(0, "", date = 50),
        )
        val groups = groupCalls(calls, ZoneOffset.UTC)
        // Newest first, ids 6 and 5 share a row because their numbers differ only in formatting.
        // The outgoing id 4 splits the incoming run, so id 3 stands alone, and id 2 falls on the
        // day before. The two calls with no number are never merged, giving 2, 1, 1, 1, 1, 1.
        assertEquals(listOf(2, 1, 1, 1, 1, 1), groups.map { it.count })
        // Matching ignores spaces and dashes, so partial formatted input matches; a letter that is
        // not in the number makes the match fail.
        assertTrue(groups[0].matches("555 0100"))
        assertTrue(groups[0].matches(" +1 555-01 "))
        assertFalse(groups[0].matches("5550100 x"))
        // groups[4] is id 1, which has no number; it is found by its Unknown caller label but not
        // by digits. An empty query matches everything.
        assertTrue(groups[4].matches("unknown"))
        assertFalse(groups[4].matches("100"))
        assertTrue(groups[0].matches(""))
    }

    /**
     * The selected call belongs to contact 7 with key k7. Its id 5 call counts even though the
     * number differs. Id 4 has the same number but a contact with another lookup key, so it is
     * left out. Id 2 has no contact and its dashed number matches, and the restricted id 1 is
     * excluded. The selected call is included, newest first: 5, 3, 2. A hidden call relates only
     * to itself.
     */
    @Test fun relatedCallsFollowContactOrNumber() {
        val ann = PhoneContact(7, "k7", "Ann", listOf("555"), false)
        val other = PhoneContact(7, "k8", "Ann", listOf("555"), false)
        val selected = recent(3, "555", contact = ann)
        val history = listOf(recent(5, "556", contact = ann), recent(4, "555", contact = other), recent(2, "5-5-5"), recent(1, "555", presentation = Calls.PRESENTATION_RESTRICTED))
        assertEquals(listOf(5L, 3L, 2L), relatedCalls(selected, history).map { it.id })
        val hidden = recent(9, "", presentation = Calls.PRESENTATION_RESTRICTED)
        assertEquals(listOf(hidden), relatedCalls(hidden, history))
    }

    @Test fun durations() {
        // 3725 s = 3600 + 2 × 60 + 5. Zero parts are dropped, and a negative length shows as 0
        // sec.
        assertEquals("1 hr 2 min 5 sec", callDuration(3725))
        assertEquals("1 hr", callDuration(3600))
        assertEquals("0 sec", callDuration(-4))
    }

    @Test fun incomingCallAccess() {
        // With the defaults, no issue is reported. Issues go in order: notifications, then channel
        // importance, then full screen. Each names the setting key its button opens, and the
        // full-screen case adds help text.
        assertNull(IncomingCallAccess().issue)
        val off = IncomingCallAccess(notifications = false, fullScreen = false, highImportance = false)
        assertEquals("Incoming call notifications are off" to "notifications", off.issue to off.setting)
        val quiet = IncomingCallAccess(fullScreen = false, highImportance = false)
        assertEquals("Incoming call pop-up alerts are off" to "incoming-alerts", quiet.issue to quiet.setting)
        val flat = IncomingCallAccess(fullScreen = false)
        assertEquals("Full-screen incoming calls are off" to "fullscreen", flat.issue to flat.setting)
        assertEquals("Allow full-screen alerts to show Answer and Decline above the lock screen.", flat.help)
    }
}
