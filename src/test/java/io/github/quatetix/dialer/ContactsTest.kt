/*
 * Tests the contacts tab through MainActivity, and PhoneData directly, against the stub providers
 * with all access granted. Before each test, four phone rows make three contacts: one starred, one
 * with a single number, and one whose two rows share id 2 and so form one contact with two
 * numbers. Order is checked by comparing on-screen positions of rows found by text.
 */
package io.github.quatetix.dialer

import android.content.Intent
import android.provider.CallLog.Calls
import android.provider.ContactsContract
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun device() {
        Device.allowAll()
        Device.contact(3, "Zoe Park", "5550103", starred = true)
        Device.contact(1, "ann lee", "5550101")
        Device.contact(2, "Bob Stone", "5550102")
        Device.contact(2, "Bob Stone", "5550122", type = 3)
    }

    /**
     * Top edge of the node with this text in root coordinates; a smaller value means higher on
     * screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    /**
     * Opens the Contacts tab and waits up to five seconds for the starred contact's row, so the
     * list has loaded before a test reads it.
     */
    private fun openContacts() = launch().get().also {
        compose.onNodeWithText("Contacts").performClick()
        compose.waitForText("Zoe Park")
    }

    @Test fun listFavoritesAndSearch() {
        openContacts()
        // Order ignores case: the lower-case name sorts before the capitalised ones, and the
        // starred contact is not lifted to the top of All contacts.
        assertTrue(top("ann lee") < top("Bob Stone") && top("Bob Stone") < top("Zoe Park"))
        compose.onNodeWithText("2 numbers").assertExists()
        compose.onNodeWithText("Favorites").performClick()
        compose.onNodeWithText("ann lee").assertDoesNotExist()
        compose.onNodeWithText("All contacts").performClick()
        // 0122 appears only in the second number of contact 2, so search matches any of a
        // contact's numbers and drops the other two contacts.
        compose.onNodeWithTag("search-contacts").performTextInput("0122")
        compose.waitForText("ann lee", present = false)
        compose.onNodeWithText("Bob Stone").assertExists()
        compose.onNodeWithText("Zoe Park").assertDoesNotExist()
    }

    /**
     * A contact with one number is called at once; one with two opens a chooser, and its number,
     * View contact and Cancel entries are each tried. View contact builds the lookup URI from id 2
     * and the lookup-2 key that Device.contact stores; Cancel places nothing, so only two calls go
     * out.
     */
    @Test fun callsOneNumberAtOnceAndOffersSeveral() {
        val activity = openContacts()
        compose.onNodeWithText("ann lee").performClick()
        assertEquals("5550101", Device.telecom.lastOutgoingCall.address.schemeSpecificPart)
        compose.onNodeWithText("Bob Stone").performClick()
        compose.onNodeWithText("5550122").performClick()
        assertEquals("5550122", Device.telecom.lastOutgoingCall.address.schemeSpecificPart)
        compose.onNodeWithText("Bob Stone").performClick()
        compose.onNodeWithText("View contact").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to ContactsContract.Contacts.getLookupUri(2, "lookup-2"), view.action to view.data)
        compose.onNodeWithText("Bob Stone").performClick()
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithText("View contact").assertDoesNotExist()
        assertEquals(2, Device.telecom.allOutgoingCalls.size)
    }

    /**
     * Adds Zz 1000 to Zz 1199, which sort after the three base contacts, 203 contacts in all. The
     * first window holds 200 contacts, so it ends at Zz 1196 (3 + 197); Load more widens it to
     * every contact and the button goes away.
     */
    @Test fun loadMoreContactsWidensTheWindow() {
        repeat(200) { Device.contact(100L + it, "Zz ${1000 + it}", "6${1000 + it}") }
        openContacts()
        compose.onNodeWithTag("contacts").performScrollToNode(hasText("Load more contacts"))
        compose.onNodeWithText("Zz 1196").assertExists()
        compose.onNodeWithText("Zz 1197").assertDoesNotExist()
        compose.onNodeWithText("Load more contacts").performClick()
        compose.waitForText("Load more contacts", present = false)
        compose.onNodeWithTag("contacts").performScrollToNode(hasText("Zz 1199"))
    }

    /** PhoneData's rules: the limit counts contacts, and hidden callers keep nothing of theirs. */
    @Test fun phoneDataLimitAndPresentation() {
        val data = PhoneData(Device.app)
        // A limit of 2 returns two contacts but three numbers, since the second contact brings
        // both its rows; a limit of 0 returns none.
        assertEquals(listOf(listOf("5550101"), listOf("5550102", "5550122")), data.contacts("", 2).map { it.numbers })
        assertEquals(emptyList<PhoneContact>(), data.contacts("", 0))
        Device.call("5550101", Calls.INCOMING_TYPE, 3, name = "Cached")
        Device.call("5550199", Calls.INCOMING_TYPE, 2, name = "Cached")
        Device.call("5550101", Calls.INCOMING_TYPE, 1, Calls.PRESENTATION_RESTRICTED, name = "Cached")
        // Recents come newest first by date. The call from the contact's number takes the
        // contact's name over the cached one, the unmatched number gets an empty name despite its
        // cached name, and the restricted call loses both name and number although its number is
        // the contact's.
        val calls = data.recents(10)
        assertEquals(listOf("ann lee", "", ""), calls.map { it.name })
        assertEquals(listOf("5550101", "5550199", ""), calls.map { it.number })
        assertEquals(1L, calls[0].contact?.id)
        assertEquals(1, data.recents(1).size)
    }
}
