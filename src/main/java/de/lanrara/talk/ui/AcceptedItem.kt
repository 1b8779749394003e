/*
 * Renders one accepted contact from a list as a card with status dot, name and email, plus a
 * delete icon whose ContactRemoveAction gets the contact and the caller's shared remove state.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrara.talk.R
import de.lanrara.talk.data.Contact

@Composable
fun AcceptedItem(
    items: List<Contact>,
    i: Int,
    remove: MutableState<Contact?>
) {
    // i must be a valid index, or items[i] throws.
    val c = items[i]
    // Every card built here shares one remove state, not one per contact.
    Card(content = { ContactCardRemoveContent(c, remove) })
}

/** Online dot, name and email of an accepted contact; the bin icon asks before removing it. */
@Composable
fun ContactCardRemoveContent(contact: Contact, remove: MutableState<Contact?>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(contact.online)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the remaining width, keeping the icon at the row's end.
        Column(Modifier.weight(1f)) {
            Text(contact.name, style = MaterialTheme.typography.titleMedium)
            Text(contact.email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The action is remembered per contact and state, so the icon keeps the same click lambda
        // across recompositions until either changes.
        RoundIcon(R.drawable.ic_delete, "Entfernen", remember(contact, remove) { ContactRemoveAction(contact, remove) })
    }
}
