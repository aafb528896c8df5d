/*
 * Shared round building blocks for the dialer screens: an initials avatar, a symbol button and the
 * twelve-key pad. Each sizes its inner symbol or text from the one size it is given. DialPad
 * builds its star and hash keys from RoundControl, so they carry an accessibility description.
 */
package io.github.quatetix.dialer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A round avatar with the name's initials, or the "person" symbol when it has none. */
@Composable
fun Avatar(name: String, size: Int) {
    val colors = MaterialTheme.colorScheme
    // An empty initials string switches the avatar to the person symbol.
    val initials = DialInput.initials(name)
    Surface(Modifier.size(size.dp), shape = CircleShape, color = colors.secondaryContainer) {
        Box(contentAlignment = Alignment.Center) {
            // The symbol is half the avatar's size and the initials 0.36 of it, so an 88 dp avatar
            // gets a 44 dp symbol or about 31.7 sp text.
            if (initials.isEmpty()) Symbol("person", colors.onSecondaryContainer, Modifier.size((size / 2).dp))
            else Text(initials, color = colors.onSecondaryContainer, fontSize = (size * 0.36f).sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** A round button that draws a symbol; the description is what it says to accessibility and tests. */
@Composable
fun RoundControl(symbol: String, description: String, onClick: () -> Unit, color: Color, content: Color, size: Int = 48) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(size.dp).semantics { contentDescription = description },
        shape = CircleShape,
        color = color,
    ) {
        Box(contentAlignment = Alignment.Center) { Symbol(symbol, content, Modifier.size((size / 2).dp)) }
    }
}

/** The twelve keys of a phone keypad; `*` and `#` draw their symbols. */
@Composable
fun DialPad(onKey: (Char) -> Unit) {
    val colors = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Four rows of three in the usual phone order; each key sends its own character.
        for (row in listOf("123", "456", "789", "*0#")) Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            for (key in row) when (key) {
                '*' -> RoundControl("asterisk", "*", { onKey(key) }, colors.surfaceVariant, colors.onSurface, 68)
                '#' -> RoundControl("number-sign", "#", { onKey(key) }, colors.surfaceVariant, colors.onSurface, 68)
                else -> Surface(onClick = { onKey(key) }, modifier = Modifier.size(68.dp), shape = CircleShape, color = colors.surfaceVariant) {
                    Box(contentAlignment = Alignment.Center) { Text("$key", fontSize = 28.sp, modifier = Modifier.padding(4.dp)) }
                }
            }
        }
    }
}
