/*
 * Draws one row for a pending room invitation: the room name and an invitation line naming the
 * inviter, followed by round decline and accept buttons. Each button hands a suspend block to the
 * injected run function, which decides how that block executes. The block sends the matching
 * action string for this room id to the api and then refreshes the app state.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.lanrara.talk.R
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room

internal class RoomRequestContent(
    private val run: (suspend () -> Unit) -> Unit,
    private val api: Api,
    private val room: Room,
    private val inviter: String
) {
    @Composable
    fun ColumnScope.Content() {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 lets the text column take all the width the two buttons and the spacer
            // leave free, which pushes the buttons to the row's end.
            Column(Modifier.weight(1f)) {
                Text(room.name, style = MaterialTheme.typography.titleMedium)
                Text(
                    "$inviter lädt dich ein",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            RoundIcon(R.drawable.ic_close, "Ablehnen", {
                run.invoke {
                    api.roomAction(room.id, "decline"); AppState.refresh()
                }
            })
            Spacer(Modifier.width(8.dp))
            RoundIcon(R.drawable.ic_check, "Annehmen", {
                run.invoke {
                    // These steps run in order inside one block: the accept request is sent first,
                    // then the room is selected and the state refreshed. Decline skips the
                    // selection step.
                    api.roomAction(room.id, "accept"); AppState.selectRoom(room.id); AppState.refresh()
                }
            }, MaterialTheme.colorScheme.primary)
        }
    }

}
