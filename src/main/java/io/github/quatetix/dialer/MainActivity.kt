/*
 * Hosts the phone screen, turns DIAL intents into a number on the keypad and sends every call
 * request through one permission-checked path. MainActivity writes a dialed number into shared
 * state, which PhoneScreen copies into its saved keypad number and then clears; the activity also
 * refreshes the DialerModel on every start. PhoneScreen collects the model's state and shows
 * access prompts above the chosen section. It hands Recents, Contacts and Keypad the same onCall,
 * which cleans the number, asks for CALL_PHONE when needed and places the call through
 * TelecomManager. Settings and role requests all end in a model refresh.
 */
package io.github.quatetix.dialer

import android.Manifest
import android.app.role.RoleManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.telecom.TelecomManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The phone screen: recent calls, contacts and keypad. Also the handler of DIAL intents. */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity, so it outlives recreation and PhoneScreen reads the same state
     * afterwards.
     */
    private val model: DialerModel by viewModels()
    /** The number of the last DIAL intent, until the keypad takes it. */
    private val dialed = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Only on a fresh start: after recreation the same intent would come back and overwrite a
        // number the user may have edited.
        if (savedInstanceState == null) handleDial(intent)
        setContent { AuroraTheme { PhoneScreen(model, dialed) } }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later reads of intent see this one rather than the
        // launching one.
        setIntent(intent)
        handleDial(intent)
    }

    // Access may have changed in Settings while the app was away, so every return reloads.
    override fun onStart() {
        super.onStart()
        model.refresh()
    }

    private fun handleDial(intent: Intent) {
        // Any other action leaves the keypad untouched.
        if (intent.action == Intent.ACTION_DIAL) dialed.value = DialInput.fromUri(intent.data)
    }
}

/** Opens another app's screen; one that is missing on this device leaves the app as it is. */
internal fun Context.open(intent: Intent) {
    // Only a missing activity is caught; any other failure still propagates.
    try { startActivity(intent) } catch (_: ActivityNotFoundException) { }
}

/** The phone screen's sections: the symbol and the name of each. */
private val sections = listOf("clock" to "Recents", "person" to "Contacts", "keypad" to "Keypad")

@Composable
private fun PhoneScreen(model: DialerModel, dialed: MutableState<String?>) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    // A saved index into sections; it starts on recents.
    var section by rememberSaveable { mutableIntStateOf(0) }
    val number = rememberSaveable { mutableStateOf("") }
    // Runs whenever a new number arrives: it fills the keypad, switches to section 2 and clears
    // dialed, so a later DIAL with the same number counts as a change again.
    LaunchedEffect(dialed.value) {
        dialed.value?.let { value ->
            number.value = value
            section = 2
            dialed.value = null
        }
    }
    // A number waits here while Android asks for CALL_PHONE, and is called once it is allowed.
    val pending = remember { mutableStateOf("") }
    // A refusal places no call; the pending number is used only when the permission is granted.
    val callPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed) placeCall(context, pending.value)
    }
    // Remembered per context, so every section gets a stable lambda; input that cleans to an empty
    // string does nothing.
    val onCall: (String) -> Unit = remember(context) {
        { value ->
            val clean = DialInput.clean(value)
            if (clean.isNotEmpty()) {
                // With CALL_PHONE already held the call goes out at once; otherwise the number
                // waits in pending for the permission result.
                if (context.granted(Manifest.permission.CALL_PHONE)) placeCall(context, clean)
                else { pending.value = clean; callPermission.launch(Manifest.permission.CALL_PHONE) }
            }
        }
    }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // Each section becomes a tab whose symbol takes the primary colour while it is
                // selected.
                sections.forEachIndexed { index, (symbol, label) ->
                    NavigationBarItem(
                        selected = section == index,
                        onClick = { section = index },
                        icon = { Symbol(symbol, if (section == index) colors.primary else colors.onSurfaceVariant, Modifier.size(24.dp)) },
                        label = { Text(label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            TopRow(sections[section].second, model)
            // Access prompts sit above every section, so a missing role or permission shows
            // wherever the user is.
            AccessPrompts(state, model)
            when (section) {
                0 -> RecentCalls(state, model, onCall)
                1 -> ContactList(state, model, onCall)
                else -> Keypad(number, onCall)
            }
        }
    }
}

/**
 * Places the call through Telecom with a tel URI built from the number as given and no extras;
 * onCall cleans the number first.
 */
private fun placeCall(context: Context, number: String) {
    try {
        context.getSystemService(TelecomManager::class.java).placeCall(Uri.fromParts("tel", number, null), null)
    } catch (_: SecurityException) {
        // Access was taken back between the check and the call; the button can be pressed again.
    }
}

@Composable
private fun TopRow(title: String, model: DialerModel) {
    // Open state of the overflow menu, which holds only Refresh.
    var menu by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
        Box {
            RoundControl("more", "More options", { menu = true }, colors.surface, colors.onSurface)
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(text = PhoneScreenSingletons.refreshLabel, onClick = { menu = false; model.refresh() })
            }
        }
    }
}

@Composable
private fun AccessPrompts(state: PhoneState, model: DialerModel) {
    val context = LocalContext.current
    // Both launchers refresh whatever the result, so the prompts update once the user returns from
    // the request.
    val role = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { model.refresh() }
    val contacts = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.refresh() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The dialer role is asked for through RoleManager's request intent, and the prompt stays
        // until state reports this app as the default.
        if (!state.default) Prompt("Aurora is not your default phone app") {
            Button(
                { role.launch(context.getSystemService(RoleManager::class.java).createRequestRoleIntent(RoleManager.ROLE_DIALER)) },
                content = PhoneScreenSingletons.setDefaultButtonLabel,
            )
        }
        if (!state.contactsAllowed) Button({ contacts.launch(Manifest.permission.READ_CONTACTS) }, content = PhoneScreenSingletons.allowContactsLabel)
        // An incoming-call access issue shows with its help text and a button to the Settings
        // screen its setting names.
        state.incomingAccess.issue?.let { issue ->
            Prompt(issue, state.incomingAccess.help) {
                Button({ context.open(settingsIntent(context, state.incomingAccess.setting)) }, content = PhoneScreenSingletons.openSettingsButtonLabel)
            }
        }
        // A model error offers a retry that just refreshes.
        state.error?.let { error ->
            Prompt(error) { Button(model::refresh, content = PhoneScreenSingletons.retryButtonLabel) }
        }
    }
}

@Composable
private fun Prompt(text: String, help: String? = null, action: @Composable ColumnScope.() -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Symbol("info", colors.primary, Modifier.size(18.dp))
            Text(text, Modifier.padding(start = 8.dp), fontWeight = FontWeight.Medium)
        }
        help?.let { Text(it, color = colors.onSurfaceVariant, fontSize = 13.sp) }
        action()
    }
}

/** The Settings screen that IncomingCallAccess.setting names. */
private fun settingsIntent(context: Context, setting: String): Intent = when (setting) {
    "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
    "incoming-alerts" -> Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .putExtra(Settings.EXTRA_CHANNEL_ID, CallNotifications.INCOMING)
    else -> Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.fromParts("package", context.packageName, null))
}

@Composable
private fun Keypad(number: MutableState<String>, onCall: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text(number.value, Modifier.testTag("keypad-number").padding(vertical = 12.dp), fontSize = 34.sp, maxLines = 1)
        // Each key is appended and the whole number is cleaned again, so anything clean removes
        // never builds up.
        DialPad { key -> number.value = DialInput.clean(number.value + key) }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty slot the size of a key keeps the call button centred under the middle
            // column.
            Spacer(Modifier.size(68.dp))
            RoundControl("phone", "Call", { onCall(number.value) }, colors.primary, colors.onPrimary, 68)
            // Deleting from an empty number leaves it empty.
            RoundControl("backspace", "Delete", { number.value = number.value.dropLast(1) }, colors.surface, colors.onSurface, 68)
        }
    }
}
