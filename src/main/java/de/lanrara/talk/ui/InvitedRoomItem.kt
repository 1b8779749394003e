package de.lanrara.talk.ui

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Room

/**
 * Card-styled row for an invited room in a lazy list.
 */
@Composable
fun InvitedRoomItem(
    r: Room,
    run: (suspend () -> Unit) -> Unit,
    api: Api
) {
    // Name of the member who sent the invitation, or a generic fallback
    val inviter = r.members.firstOrNull { it.id == r.invitedBy }?.name ?: "Jemand"
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        with(RoomRequestContent(run, api, r, inviter)) { Content() }
    }
}
