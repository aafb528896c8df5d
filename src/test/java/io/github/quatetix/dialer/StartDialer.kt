/*
 * Fills the device's contacts with two people and its call log with three calls, then launches
 * MainActivity with either a launcher intent or, when the number property is set, a DIAL intent
 * for a tel: URI. It waits for DialerModel's state to stop loading, prints every text node on
 * screen and draws the window's decor view into a PNG.
 */
package io.github.quatetix.dialer

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.CallLog.Calls
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): MainActivity as Android starts it, from the launcher or, with -Dnumber=…, a
 * DIAL intent, on a phone whose stand-in providers hold a few rows. Prints the screen's text and
 * saves it as target/aurora-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartDialer {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Device.allowAll()
        Device.contact(1, "Ann Lee", "+1 555-0100", starred = true)
        Device.contact(2, "Bob Stone", "5550177")
        val now = System.currentTimeMillis()
        Device.call("+15550100", Calls.MISSED_TYPE, now - 600_000)
        Device.call("5550177", Calls.OUTGOING_TYPE, now - 3_600_000)
        // The third call has an empty number and restricted presentation; its offsets of
        // 90,000,000, 600,000 and 3,600,000 ms put the calls 25 hours, 10 minutes and 1 hour back.
        Device.call("", Calls.INCOMING_TYPE, now - 90_000_000, Calls.PRESENTATION_RESTRICTED)
        // orEmpty turns an unset property into "", and that picks the launcher intent.
        val number = System.getProperty("number").orEmpty()
        val activity = launch(if (number.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null))).get()
        val model = ViewModelProvider(activity)[DialerModel::class.java]
        // waitUntil polls for up to 5000 ms and fails the test on timeout, so the printed text and
        // the image show loaded rows.
        compose.waitUntil(5_000) { !model.state.value.loading }
        // The unmerged tree lists each Text node on its own rather than folded into its clickable
        // parent; a node's Text is a list of strings, joined here with spaces.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either side
        // is 0; NATIVE graphics mode makes draw paint real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and outputStream does not create the
        // target folder.
        File("target/aurora-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/aurora-start.png")
    }
}
