/*
 * Drives the in-call side end to end under Robolectric. Each test binds a fresh service, feeds it
 * calls through the service's Telecom callbacks, and then works the call screen, the shared Calls
 * object or the service's notifications. Every request sent back to a call is read from
 * Telecom.requests as a string such as "answerCall 0", so the assertions check both which requests
 * go out and in what order. Calls holds process-wide state, so bind resets its visibility and add
 * reads the newest call from Calls.state. Call screens built here are kept in screens and torn
 * down with the service after each test.
 */
package io.github.quatetix.dialer

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import android.telecom.Call
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.DisconnectCause
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallsTest {
    /**
     * An empty rule launches no activity; each test builds its own screen, and the rule finds
     * whatever Compose content is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var service: AuroraInCallService
    /**
     * Every CallActivity built by callScreen, so unbind can take each one through pause, stop and
     * destroy; an activity built another way, as in the missed-call test, is ended by that test
     * itself.
     */
    private val screens = mutableListOf<ActivityController<CallActivity>>()

    // The call screens and the service end with the test, as when Telecom unbinds.
    @After fun unbind() {
        screens.forEach { it.pause().stop().destroy() }
        service.onDestroy()
    }

    @Before fun bind() {
        service = Telecom.bind()
        // Calls is one object for the whole process: a call screen of an earlier test is gone now.
        Calls.visible(false)
    }

    /**
     * Hands the call to the service as Telecom would and returns the id Calls gave it, relying on
     * the newest call being appended last to Calls.state.
     */
    private fun add(call: Call): String {
        service.onCallAdded(call)
        return Calls.state.value.calls.last().id
    }

    /**
     * setClass sends any intent to CallActivity, including one read back from nextStartedActivity;
     * setup() takes the activity through create, start and resume so its Compose content is on
     * screen.
     */
    private fun callScreen(intent: Intent = Intent()) =
        Robolectric.buildActivity(CallActivity::class.java, intent.setClass(Device.app, CallActivity::class.java)).setup().also { screens += it }

    /**
     * Moves the paused main looper's clock forward by millis and runs what falls due; with the
     * default 0 it runs only tasks that are already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * With notifications off, the service starts CallActivity itself instead of posting a
     * full-screen notification.
     */
    @Test fun ringingCallOpensCallScreenWhenNotificationsAreOff() {
        shadowOf(Device.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // Hold and Merge act only when the call reports these capabilities; without them those
        // actions send nothing, as the next test shows.
        val call = Telecom.call(Call.STATE_RINGING, capabilities = Connection.CAPABILITY_HOLD or Connection.CAPABILITY_MERGE_CONFERENCE)
        add(call)
        assertEquals(CallActivity::class.java.name, shadowOf(Device.app).nextStartedActivity.component!!.className)
        callScreen()
        compose.onNodeWithText("Incoming call").assertExists()
        compose.onNodeWithContentDescription("Answer").performClick()
        // The screen follows the state Telecom reports, not the click, so the call must be moved
        // to ACTIVE before the active-call buttons appear.
        Telecom.update(call, Call.STATE_ACTIVE)
        compose.onNodeWithText("Connected").assertExists()
        listOf("Hold", "Merge", "End call").forEach { compose.onNodeWithContentDescription(it).performClick() }
        // Resume is offered only once the call is holding; this click adds the final unholdCall to
        // the expected list.
        Telecom.update(call, Call.STATE_HOLDING)
        compose.onNodeWithContentDescription("Resume").performClick()
        assertEquals(listOf("answerCall 0", "holdCall", "mergeConference", "disconnectCall", "unholdCall"), Telecom.requests)
    }

    /**
     * On an active call with no capabilities, answer and reject (not ringing), hold and merge (no
     * capability) and resume (not holding) are all dropped, as is any action on an unknown id.
     * Reject goes through only while the call is ringing, and end is dropped once the call has
     * disconnected.
     */
    @Test fun actionsAreCheckedAgainstTheCallState() {
        val call = Telecom.call(Call.STATE_ACTIVE)
        val id = add(call)
        listOf("answer", "reject", "hold", "resume", "merge").forEach { Calls.action(id, it) }
        Calls.action("unknown", "end")
        assertEquals(emptyList<String>(), Telecom.requests)
        Telecom.update(call, Call.STATE_RINGING)
        Calls.action(id, "reject")
        Telecom.update(call, Call.STATE_DISCONNECTED)
        Calls.action(id, "end")
        assertEquals(listOf("rejectCall false null"), Telecom.requests)
    }

    /**
     * With two calls live, a tone goes out only for the active call and only for a keypad
     * character, so the ringing call and 'x' produce nothing. A keypad press stops any tone before
     * playing the new one, then stops it 150 ms later: at 149 ms there are still two requests, and
     * at 150 ms the third is stopDtmfTone.
     */
    @Test fun tonesPlayOnAnActiveCallFor150Millis() {
        val ringing = add(Telecom.call(Call.STATE_RINGING))
        val active = add(Telecom.call(Call.STATE_ACTIVE, "5550111"))
        Calls.tone(ringing, '1')
        Calls.tone(active, 'x')
        assertEquals(emptyList<String>(), Telecom.requests)
        callScreen()
        compose.onNodeWithContentDescription("Keypad").performClick()
        compose.onNodeWithContentDescription("#").performScrollTo().performClick()
        assertEquals(listOf("stopDtmfTone", "playDtmfTone #"), Telecom.requests)
        idle(149)
        assertEquals(2, Telecom.requests.size)
        idle(1)
        assertEquals("stopDtmfTone", Telecom.requests.last())
    }

    /**
     * Mute follows the state the service reports, so the label flips to Unmute only after
     * onMuteStateChanged(true). A route is matched by name among the offered endpoints: Speaker
     * becomes a requestCallEndpointChange, while a name that was not offered adds nothing, leaving
     * three requests.
     */
    @Test fun muteAndAudioRoutes() {
        add(Telecom.call(Call.STATE_ACTIVE))
        val earpiece = CallEndpoint("Phone", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        val speaker = CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID()))
        service.onAvailableCallEndpointsChanged(mutableListOf(earpiece, speaker))
        service.onCallEndpointChanged(earpiece)
        callScreen()
        compose.onNodeWithContentDescription("Mute").performClick()
        service.onMuteStateChanged(true)
        compose.onNodeWithContentDescription("Unmute").performClick()
        compose.onNodeWithText("Speaker").performClick()
        Calls.route("not offered")
        assertEquals(listOf("mute true", "mute false"), Telecom.requests.take(2))
        assertEquals(3, Telecom.requests.size)
        assertTrue(Telecom.requests.last().startsWith("requestCallEndpointChange [CallEndpoint Name: Speaker"))
    }

    /**
     * The proximity lock is held only while the current endpoint is the earpiece and the call is
     * not on hold. It is taken for a dialing call on the earpiece, released on the speaker, and
     * not held again for a held call even on the earpiece.
     */
    @Test fun proximityLockFollowsTheEarpiece() {
        val power = Device.app.getSystemService(PowerManager::class.java)
        shadowOf(power).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        val earpiece = CallEndpoint("Phone", CallEndpoint.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID()))
        service.onCallEndpointChanged(earpiece)
        val call = Telecom.call(Call.STATE_DIALING)
        add(call)
        // The final check reads the latest wake lock again, since another lock may have been made
        // after the route change.
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        service.onCallEndpointChanged(CallEndpoint("Speaker", CallEndpoint.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())))
        assertFalse(lock.isHeld)
        service.onCallEndpointChanged(earpiece)
        Telecom.update(call, Call.STATE_HOLDING)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    /**
     * The extras offer only sim-1, so choosing sim-2 through Calls.account sends nothing. The
     * screen lists the offered account by its registered label, and clicking it sends the single
     * phoneAccountSelected request.
     */
    @Test fun offeredAccountIsSelected() {
        val sim = PhoneAccountHandle(ComponentName("telephony", "Sim"), "sim-1")
        val other = PhoneAccountHandle(ComponentName("telephony", "Sim"), "sim-2")
        Device.app.getSystemService(TelecomManager::class.java).registerPhoneAccount(PhoneAccount.builder(sim, "Work SIM").build())
        val extras = Bundle().apply { putParcelableArrayList("selectPhoneAccountAccounts", arrayListOf(sim)) }
        val id = add(Telecom.call(Call.STATE_SELECT_PHONE_ACCOUNT, extras = extras))
        Calls.account(id, other)
        callScreen()
        compose.onNodeWithText("Choose calling account").assertExists()
        compose.onNodeWithText("Work SIM").performClick()
        assertEquals(1, Telecom.requests.size)
        assertTrue(Telecom.requests[0].startsWith("phoneAccountSelected"))
    }

    @Test fun postDialContinuesOnce() {
        val call = Telecom.call(Call.STATE_ACTIVE)
        val id = add(call)
        // The call's internal setter is reached by reflection to put it in a post-dial wait with
        // 1234 still to send; idle() lets any posted update reach Calls before the screen is
        // built.
        ReflectionHelpers.callInstanceMethod<Any>(call, "internalSetPostDialWait", ReflectionHelpers.ClassParameter.from(String::class.java, "1234"))
        idle()
        callScreen()
        compose.onNodeWithText("Send 1234?").assertExists()
        compose.onNodeWithText("Continue").performClick()
        // Answering the same wait again, here with false, sends nothing once the prompt has been
        // answered, so only the click's postDialContinue true is recorded.
        Calls.postDial(id, false)
        assertEquals(listOf("postDialContinue true"), Telecom.requests)
        compose.onNodeWithText("Send 1234?").assertDoesNotExist()
    }

    /**
     * An error from Calls shows on the open screen. Once the last call is removed the screen
     * finishes, which the test checks after advancing the Compose clock by 1,700 ms.
     */
    @Test fun errorShowsAndScreenClosesAfterTheLastCall() {
        val call = Telecom.call(Call.STATE_ACTIVE)
        add(call)
        val screen = callScreen()
        Calls.error("Could not change audio output. Try again.")
        compose.onNodeWithText("Could not change audio output. Try again.").assertExists()
        service.onCallRemoved(call)
        compose.mainClock.advanceTimeBy(1_700)
        assertTrue(screen.get().isFinishing)
    }

    /**
     * Builds one ringing call per case, reads the name Calls gives it, then removes the call so
     * the next case's call is the newest. The asserts trace the precedence: a restricted
     * presentation wins over any name, a network display name beats the contact name, the contact
     * name beats the number, and with no number the caller is unknown.
     */
    @Test fun callerNameFollowsPresentation() {
        fun name(presentation: Int = TelecomManager.PRESENTATION_ALLOWED, number: String? = "5550100", display: String? = null, contact: String? = null): String {
            val call = Telecom.call(Call.STATE_RINGING, number, presentation = presentation) { setContactDisplayName(contact) }
            // The caller display name and its presentation are written into the details by
            // reflection. That presentation is fixed to allowed, so only the number presentation
            // varies between cases.
            ReflectionHelpers.setField(call.details, "mCallerDisplayName", display)
            ReflectionHelpers.setField(call.details, "mCallerDisplayNamePresentation", TelecomManager.PRESENTATION_ALLOWED)
            service.onCallAdded(call)
            return Calls.state.value.calls.last().name.also { service.onCallRemoved(call) }
        }
        assertEquals("Private caller", name(TelecomManager.PRESENTATION_RESTRICTED, display = "Ann"))
        assertEquals("Ann (network)", name(display = "Ann (network)", contact = "Ann"))
        assertEquals("Ann", name(contact = "Ann"))
        assertEquals("5550100", name())
        assertEquals("Unknown caller", name(number = null))
    }

    /**
     * With notifications allowed, a ringing call starts no activity and posts a foreground
     * notification on the incoming channel with a full-screen intent. While the call screen is
     * visible, the notification moves to the ongoing channel without one. Its decline, answer and
     * hang-up actions each send one request, and an action for a call id that no longer exists
     * sends nothing.
     */
    @Test fun incomingNotificationAndItsActions() {
        val call = Telecom.call(Call.STATE_RINGING)
        add(call)
        assertNull(shadowOf(Device.app).nextStartedActivity)
        var notification = shadowOf(service).lastForegroundNotification
        assertEquals(CallNotifications.INCOMING, notification.channelId)
        assertTrue(notification.fullScreenIntent != null)
        Calls.visible(true)
        notification = shadowOf(service).lastForegroundNotification
        assertEquals(CallNotifications.ONGOING to null, notification.channelId to notification.fullScreenIntent)
        Calls.visible(false)
        notification.extras.getParcelable(android.app.Notification.EXTRA_DECLINE_INTENT, android.app.PendingIntent::class.java)!!.send()
        // Runs the decline broadcast before answer is sent, so the recorded order matches the
        // expected list.
        idle()
        notification.extras.getParcelable(android.app.Notification.EXTRA_ANSWER_INTENT, android.app.PendingIntent::class.java)!!.send()
        // Answering from the notification starts the call screen, and the started intent is used
        // to build it.
        callScreen(shadowOf(Device.app).nextStartedActivity)
        Telecom.update(call, Call.STATE_ACTIVE)
        notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        notification.extras.getParcelable(android.app.Notification.EXTRA_HANG_UP_INTENT, android.app.PendingIntent::class.java)!!.send()
        idle()
        // A receiver intent whose data names an id that no call has sends nothing, so the list
        // stays at three requests.
        CallActionReceiver().onReceive(Device.app, Intent("end", android.net.Uri.parse("aurora-call:stale")))
        assertEquals(listOf("rejectCall false null", "answerCall 0", "disconnectCall"), Telecom.requests)
    }

    /**
     * A ringing call that disconnects with a MISSED cause and is then removed leaves a
     * notification on the missed-calls channel; its content intent opens MainActivity with the
     * number in the keypad.
     */
    @Test fun missedCallNotificationOpensTheKeypad() {
        val call = Telecom.call(Call.STATE_RINGING, "5550142")
        add(call)
        Telecom.update(call, Call.STATE_DISCONNECTED) { setDisconnectCause(DisconnectCause(DisconnectCause.MISSED)) }
        service.onCallRemoved(call)
        val missed = shadowOf(Device.app.getSystemService(NotificationManager::class.java)).allNotifications.single { it.channelId == "missed-calls" }
        missed.contentIntent.send()
        // launch sends the intent to MainActivity; this activity is not in screens, so it is ended
        // here.
        val keypad = launch(shadowOf(Device.app).nextStartedActivity)
        compose.onNodeWithText("5550142").assertExists()
        keypad.pause().stop().destroy()
    }
}
