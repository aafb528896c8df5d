/*
 * Tests the recent-calls list through MainActivity against five call-log rows and one contact,
 * with full access. Each group of calls is a row tagged call-row: plus an id. rows() counts those
 * tags, so tests check grouping, filters and search by how many rows remain and which ids are
 * present.
 */
package io.github.quatetix.dialer

import android.content.Intent
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecentCallsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read once per test instance, so the five calls keep one-second gaps and stay newer than any
     * call a test adds later.
     */
    private val now = System.currentTimeMillis()

    @Before fun device() {
        Device.allowAll()
        // The contact's number is stored formatted while the log holds +15550100; the rows still
        // resolve to the contact, and the Mobile (2) label the tests wait for depends on that.
        Device.contact(1, "Ann Lee", "+1 555-0100")
        // Ids 1 to 5, latest last: Ann twice missed, Bob, Ann again, a private caller.
        Device.call("+15550100", Calls.MISSED_TYPE, now - 5_000)
        Device.call("+15550100", Calls.MISSED_TYPE, now - 4_000)
        Device.call("5550177", Calls.OUTGOING_TYPE, now - 3_000)
        Device.call("+15550100", Calls.INCOMING_TYPE, now - 2_000)
        Device.call("", Calls.INCOMING_TYPE, now - 1_000, Calls.PRESENTATION_RESTRICTED)
    }

    private fun rows() = compose.onAllNodes(SemanticsMatcher("a call row") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("call-row:") == true
    }).fetchSemanticsNodes().size

    @Test fun groupsFilterAndSearch() {
        launch()
        compose.waitForText("Mobile (2)")
        // Five calls make four rows: the two adjacent missed calls from the same number share a
        // row.
        assertEquals(4, rows())
        compose.onNodeWithText("Private caller").assertExists()
        // The private caller is listed but offers no call button.
        compose.onNodeWithContentDescription("Call Private caller").assertDoesNotExist()
        compose.onNodeWithText("Missed calls").performClick()
        assertEquals(1, rows())
        compose.onNodeWithText("All calls").performClick()
        compose.onNodeWithTag("recent-calls").performTouchInput { swipeDown() }
        compose.onNodeWithTag("search-calls").performTextInput("ann")
        // Search matches the contact's name, giving the missed group and the later incoming call.
        assertEquals(2, rows())
        // Spaces in the query are ignored, so 555 0177 finds the outgoing call's row 3.
        compose.onNodeWithTag("search-calls").performTextReplacement("555 0177")
        compose.onNodeWithTag("call-row:3").assertExists()
        assertEquals(1, rows())
    }

    @Test fun detailsCallAgainAndNewContact() {
        val activity = launch().get()
        compose.waitForText("Mobile (2)")
        // The details of row 4 list the contact's earlier missed calls 2 and 1, and offer no
        // new-contact action because the number has a contact.
        compose.onNodeWithTag("call-row:4").performClick()
        compose.onNodeWithTag("call-occurrence:2").assertExists()
        compose.onNodeWithTag("call-occurrence:1").assertExists()
        compose.onNodeWithText("Create new contact").assertDoesNotExist()
        compose.onNodeWithText("Call again").performClick()
        assertEquals("+15550100", Device.telecom.lastOutgoingCall.address.schemeSpecificPart)
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithTag("call-row:3").performClick()
        // For a number without a contact, the insert intent carries the number as the PHONE extra.
        compose.onNodeWithText("Create new contact").performClick()
        val insert = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT to "5550177", insert.action to insert.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        compose.onNodeWithText("Done").performClick()
        compose.onNodeWithContentDescription("Call 5550177").performClick()
        assertEquals("5550177", Device.telecom.lastOutgoingCall.address.schemeSpecificPart)
    }

    @Test fun loadOlderCallsWidensTheWindow() {
        // Adds ids 6 to 205, each older than the one before and all older than the five base
        // calls, so the newest 200 calls are ids 1 to 200.
        repeat(200) { Device.call("555${1000 + it}", Calls.OUTGOING_TYPE, now - 10_000 - it) }
        launch()
        compose.waitForText("Mobile (2)")
        // The oldest calls, 201 to 205, are past the first window of 200.
        compose.onNodeWithTag("recent-calls").performScrollToNode(hasText("Load older calls"))
        compose.onNodeWithTag("call-row:200").assertExists()
        compose.onNodeWithTag("call-row:201").assertDoesNotExist()
        compose.onNodeWithText("Load older calls").performClick()
        compose.waitForText("Load older calls", present = false)
        compose.onNodeWithTag("recent-calls").performScrollToNode(hasTestTag("call-row:205"))
    }
}
