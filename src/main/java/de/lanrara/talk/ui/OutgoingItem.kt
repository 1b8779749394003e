/*
 * Shows one contact from items as a full-width row with its name and email and a withdraw button
 * that calls the handler built by declineContactAction for that contact.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Contact
import de.lanrara.talk.ui.ComposableSingletonsContactsScreen.WithdrawLabel

@Composable
fun OutgoingItem(
    items: List<Contact>,
    i: Int,
    run: (suspend () -> Unit) -> Unit,
    api: Api
) {
    val c = items[i]
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The text reads as name (email), and weight 1f gives it all the width the button leaves
        // free.
        Text(c.name + " (" + c.email + ")", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The click handler is remembered and rebuilt only when run, api or the contact changes,
        // so recomposition reuses the same lambda.
        remember(run, api, c) { declineContactAction(run, api, c) }.let { TextButton(onClick = it, content = WithdrawLabel) }
    }
}
