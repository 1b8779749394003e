/*
 * Shows one contact as a full-width row, with the name and email stacked on the left and two round
 * icon buttons on the right, decline first and then accept. Each button's callback is built from
 * the shared run launcher, the api and the contact; only the accept callback also receives
 * onOpenRoom.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.lanrara.talk.R
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Contact

@Composable
fun ContactCardContent(
    run: (suspend () -> Unit) -> Unit,
    api: Api,
    contact: Contact,
    onOpenRoom: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp)
        ,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all width left over after the buttons and spacer, which
        // keeps the buttons at the row's end.
        Column(
            modifier = Modifier
                .weight(1f)
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = contact.name,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = contact.email,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        RoundIcon(
            R.drawable.ic_close,
            "Ablehnen",
            remember(run, api, contact) { declineContactAction(run, api, contact) },
            null,
        )
        Spacer(Modifier
            .width(8.dp)
        )
        RoundIcon(
            R.drawable.ic_check,
            "Annehmen",
            remember(run, api, contact, onOpenRoom) { acceptContactAction(run, api, contact, onOpenRoom) },
            MaterialTheme.colorScheme.primary,
        )
    }
}
