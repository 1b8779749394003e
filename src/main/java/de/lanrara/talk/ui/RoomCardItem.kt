package de.lanrara.talk.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Room

/**
 * Card-styled row for a lazy list; items must be the same list the lazy list was given, or an
 * index may fall out of range.
 */
class RoomCardItem(
    private val items: List<Room>,
    private val run: (suspend () -> Unit) -> Unit,
    private val api: Api
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(`$this$items`: LazyItemScope, idx: Int) {
        val r = items[idx]
        // Name of the member who sent the invitation, or a generic fallback
        val inviter = r.members.firstOrNull { it.id == r.invitedBy }?.name ?: "Jemand"
        Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
            RoomCardContent(run, api, r, inviter)
        }
    }
}
