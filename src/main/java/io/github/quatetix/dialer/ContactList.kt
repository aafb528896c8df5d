/*
 * Shows the loaded contacts as a filterable, searchable list and turns a tap into a call or a
 * number choice. The search text lives in PhoneState and each edit goes to DialerModel.search,
 * while the all/favourites switch only filters the contacts already loaded. A contact with one
 * number is called at once through onCall. Any other contact opens a dialog, held in local state
 * until a number, the contact view or cancel clears it. When the loaded list reaches the model's
 * limit, a button asks the model for more.
 */
package io.github.quatetix.dialer

import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The contacts section: all or starred contacts, searched through the provider. */
@Composable
internal fun ColumnScope.ContactList(state: PhoneState, model: DialerModel, onCall: (String) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    // Saved across recreation, unlike the chosen contact below.
    var favorites by rememberSaveable { mutableStateOf(false) }
    var choice by remember { mutableStateOf<PhoneContact?>(null) }
    // Favourites are filtered from the loaded page only, so starred contacts past the limit appear
    // only after loading more.
    val shown = if (favorites) state.contacts.filter(PhoneContact::starred) else state.contacts
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(!favorites, { favorites = false }, PhoneScreenSingletons.allContactsLabel)
        FilterChip(favorites, { favorites = true }, PhoneScreenSingletons.favoritesLabel)
    }
    OutlinedTextField(
        state.query,
        model::search,
        Modifier.fillMaxWidth().testTag("search-contacts"),
        placeholder = { Text("Search contacts") },
        leadingIcon = { Symbol("search", colors.onSurfaceVariant, Modifier.size(20.dp)) },
        singleLine = true,
    )
    LazyColumn(Modifier.weight(1f).fillMaxWidth().testTag("contacts")) {
        // Rows are keyed by contact id, so scrolling and updates keep each row's identity.
        items(shown.size, { shown[it].id }) { index ->
            val contact = shown[index]
            Row(
                Modifier.fillMaxWidth().clickable {
                    // Exactly one number is called directly; none or several open the chooser
                    // dialog.
                    if (contact.numbers.size == 1) onCall(contact.numbers[0]) else choice = contact
                }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Avatar(contact.name, 44)
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(contact.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Several numbers are summarised by their count, so three numbers show as "3
                    // numbers".
                    Text(
                        if (contact.numbers.size == 1) contact.numbers[0] else "${contact.numbers.size} numbers",
                        color = colors.onSurfaceVariant,
                        fontSize = 13.sp,
                    )
                }
                if (contact.starred) Symbol("star", colors.primary, Modifier.size(18.dp))
            }
        }
        // More contacts can only exist once the loaded ones have filled the window.
        if (state.contacts.size >= state.limit) item {
            TextButton(model::more, Modifier.fillMaxWidth(), content = PhoneScreenSingletons.loadMoreContactsButtonLabel)
        }
        item(content = PhoneScreenSingletons.spacerEight)
    }
    choice?.let { contact ->
        AlertDialog(
            onDismissRequest = { choice = null },
            title = { Text(contact.name) },
            text = {
                Column {
                    // Each number button closes the dialog before calling, so the dialog never
                    // stays open over the call.
                    contact.numbers.forEach { number ->
                        TextButton({ choice = null; onCall(number) }) { Text(number) }
                    }
                }
            },
            confirmButton = {
                TextButton({ choice = null; context.open(Intent(Intent.ACTION_VIEW, contact.uri)) }, content = PhoneScreenSingletons.viewContactButtonLabel)
            },
            dismissButton = { TextButton({ choice = null }, content = PhoneScreenSingletons.cancelButtonLabel) },
        )
    }
}
