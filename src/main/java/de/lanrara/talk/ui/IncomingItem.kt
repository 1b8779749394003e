/*
 * Shows the contact at index i of items as a surface-variant card filled by ContactCardContent,
 * which receives run, api and onOpenRoom.
 */
package de.lanrara.talk.ui

import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Contact

@Composable
fun IncomingItem(
    items: List<Contact>,
    i: Int,
    run: (suspend () -> Unit) -> Unit,
    api: Api,
    onOpenRoom: () -> Unit
) {
    // i must be a valid index into items, or this lookup throws.
    val c = items[i]
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant), content = { ContactCardContent(run, api, c, onOpenRoom) })
}
