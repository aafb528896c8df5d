package io.github.quatetix.dialer

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.telecom.TelecomManager
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToLog
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun device() = Device.providers()

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)) =
        ActivityScenario.launch<MainActivity>(intent.setClass(Device.app, MainActivity::class.java))

    @Test fun dialIntentFillsKeypadAndPlacesCall() {
        Device.allow(Manifest.permission.CALL_PHONE)
        launch(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+1 (555) 010-2")))
        compose.onNodeWithTag("keypad-number").assertTextEquals("+15550102")
        compose.onRoot().printToLog("TREE")
        compose.onNodeWithContentDescription("Call").performClick()
        assertEquals(Uri.parse("tel:+15550102"), Device.telecom.lastOutgoingCall.address)
    }
}
