/*
 * Tests the main screen as Android launches it: the default-dialer prompt, dial intents, the
 * keypad, permission prompts, incoming-call access checks and load errors. It also holds helpers
 * that the other test files share. waitForText polls Compose for a text to appear or vanish,
 * launch builds MainActivity for an intent, and FailingContacts stands in for the contacts stub
 * and throws on demand. Only the stub providers are set up before each test, so access and the
 * dialer role are granted inside the tests that need them.
 */
package io.github.quatetix.dialer

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.Settings
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.quatetix.stubs.RowsProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Polls for up to 5,000 ms until whether any node shows the text equals present, so present =
 * false waits for the text to vanish; waitUntil throws if time runs out.
 */
internal fun ComposeTestRule.waitForText(text: String, present: Boolean = true) =
    waitUntil(5_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

/** Starts MainActivity as Android does for the intent. */
internal fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
    Robolectric.buildActivity(MainActivity::class.java, intent.setClass(Device.app, MainActivity::class.java)).setup()

/** A contacts provider that fails while `failure` is set, as one can when access changes. */
class FailingContacts : RowsProvider() {
    // Returns the rows unchanged while failure is null and throws it otherwise, so a test can
    // switch between success and a chosen exception from one load to the next.
    override fun select(uri: Uri, rows: List<ContentValues>) = failure?.let { throw it } ?: rows
    // Shared by every instance and every test in the process, so a test that sets it must set it
    // back to null.
    companion object { var failure: RuntimeException? = null }
}

@RunWith(RobolectricTestRunner::class)
class PhoneScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun device() = Device.providers()

    /**
     * The dialer role is requested through startActivityForResult with ROLE_DIALER as the role
     * name. The role is granted before RESULT_OK is delivered, so the prompt is gone once the
     * screen checks again.
     */
    @Test fun launcherShowsPhoneScreenAndAsksForTheDialerRole() {
        val activity = launch().get()
        compose.waitForText("Aurora is not your default phone app")
        listOf("Recents", "Contacts", "Keypad", "All calls", "Missed calls").forEach { compose.onAllNodesWithText(it)[0].assertExists() }
        compose.onNodeWithText("Set default").performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoleManager.ROLE_DIALER, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        Device.makeDefault()
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        compose.waitForText("Aurora is not your default phone app", present = false)
    }

    /**
     * The tel: URI's spaces, brackets and dashes are dropped, giving +15550102; a later DIAL
     * intent to the running activity replaces the keypad number.
     */
    @Test fun dialIntentFillsKeypadAndPlacesCall() {
        Device.allow(Manifest.permission.CALL_PHONE)
        val activity = launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1 (555) 010-2")))
        compose.onNodeWithTag("keypad-number").assertTextEquals("+15550102")
        compose.onNodeWithContentDescription("Call").performClick()
        assertEquals("+15550102", Device.telecom.lastOutgoingCall.address.schemeSpecificPart)
        activity.newIntent(Intent(Intent.ACTION_DIAL, Uri.parse("tel:5550199")))
        compose.onNodeWithTag("keypad-number").assertTextEquals("5550199")
    }

    /**
     * An empty number places nothing. Typing 1, *, #, # and then Delete removes the last
     * character, leaving 1*#.
     */
    @Test fun keypadTypesAndAsksBeforeCalling() {
        val activity = launch(Intent(Intent.ACTION_DIAL)).get()
        compose.onNodeWithContentDescription("Call").performClick()
        assertTrue(Device.telecom.allOutgoingCalls.isEmpty())
        compose.onNodeWithText("1").performClick()
        listOf("*", "#", "#").forEach { compose.onNodeWithContentDescription(it).performClick() }
        compose.onNodeWithContentDescription("Delete").performClick()
        compose.onNodeWithTag("keypad-number").assertTextEquals("1*#")
        // Without CALL_PHONE, Android is asked first and the number is called once it is allowed.
        compose.onNodeWithContentDescription("Call").performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        Device.allow(Manifest.permission.CALL_PHONE)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The call is placed after the grant, so the test waits for it rather than checking at
        // once.
        compose.waitUntil { Device.telecom.allOutgoingCalls.isNotEmpty() }
        assertEquals("1*#", Device.telecom.lastOutgoingCall.address.schemeSpecificPart)
    }

    /**
     * After READ_CONTACTS is granted, the prompt goes away and the contacts load without
     * relaunching the activity.
     */
    @Test fun contactsPromptAsksAndReloads() {
        Device.makeDefault()
        Device.contact(1, "Ann Lee", "5550100")
        val activity = launch().get()
        compose.onNodeWithText("Allow contacts to show caller names").performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), asked.requestedPermissions.toList())
        Device.allow(Manifest.permission.READ_CONTACTS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        compose.waitForText("Allow contacts to show caller names", present = false)
        compose.onNodeWithText("Contacts").performClick()
        compose.waitForText("Ann Lee")
    }

    /**
     * The access issue shown moves down a fixed order as each one is cleared: notifications off
     * first, then a low-importance incoming channel, then full-screen intents. Each issue's button
     * opens the matching settings screen.
     */
    @Test fun incomingCallAccessOpensItsSettings() {
        val notifications = Device.app.getSystemService(NotificationManager::class.java)
        shadowOf(notifications).setNotificationsEnabled(false)
        val activity = launch()
        // Clicks the settings button and returns the intent it started, so the test can check
        // which settings screen it targets.
        fun opened(): Intent {
            compose.onNodeWithText("Open Android settings").performClick()
            return shadowOf(activity.get()).nextStartedActivity
        }
        compose.waitForText("Allow call notifications so incoming calls can reach you.")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened().action)
        shadowOf(notifications).setNotificationsEnabled(true)
        // The incoming channel is created at low importance, so notifications pass and the channel
        // check is the next to fail; Refresh runs the checks again.
        notifications.createNotificationChannel(NotificationChannel(CallNotifications.INCOMING, "Incoming calls", NotificationManager.IMPORTANCE_LOW))
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Refresh").performClick()
        compose.waitForText("Incoming call pop-up alerts are off")
        assertEquals(CallNotifications.INCOMING, opened().getStringExtra(Settings.EXTRA_CHANNEL_ID))
        notifications.deleteNotificationChannel(CallNotifications.INCOMING)
        // Coming back from Settings reloads.
        activity.pause().stop().restart().start().resume()
        compose.waitForText("Full-screen incoming calls are off")
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, opened().action)
    }

    /**
     * The throwing provider takes the contacts authority. A SecurityException gives the access
     * message and any other exception the generic one; once loading succeeds, Retry disappears.
     */
    @Test fun errorShowsWithRetry() {
        Robolectric.setupContentProvider(FailingContacts::class.java, ContactsContract.AUTHORITY)
        Device.allow(Manifest.permission.READ_CONTACTS)
        FailingContacts.failure = SecurityException()
        launch()
        compose.waitForText("Access changed. Enable contacts or call history in Settings.")
        FailingContacts.failure = IllegalStateException()
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Could not read phone data. Try Refresh.")
        FailingContacts.failure = null
        compose.onNodeWithText("Retry").performClick()
        compose.waitForText("Retry", present = false)
    }
}
