/*
 * Renders one room card as a composable body: a header row with the room name and the user's own
 * active or inactive label, one row per member with a coloured status marker and label, and a row
 * of round action buttons. The constructor holds the room, the user's activity flag, the live-mode
 * flag and shared state holders, and `invoke` reads them on each composition. Action objects are
 * created through `remember`, so they are reused across recompositions until their keys change.
 * The share, invite, rename and confirm state holders are passed straight into those action
 * objects.
 */
package de.lanrara.talk.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import de.lanrara.talk.R
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Me
import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi

// Inhalt einer Raum-Karte (Name + Status, Mitgliederliste, rollenabhängige
// Aktionen).
internal class RoomCardContent(
    private val room: Room,
    private val iAmActive: Boolean,
    private val red: Color,
    private val live: Boolean,
    private val meState: State<Me?>,
    private val talkState: State<TalkUi>,
    private val context: Context,
    private val onOpen: () -> Unit,
    private val api: Api,
    private val shareRoomState: MutableState<Room?>,
    private val inviteToState: MutableState<Room?>,
    private val renameRoomState: MutableState<Room?>,
    private val confirmState: MutableState<Pair<String, suspend () -> Unit>?>,
) {
    /**
     * Declared as a `ColumnScope` extension operator, so it can only be called where both this
     * instance and a `ColumnScope` receiver are in scope.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name takes all remaining width through `weight(1f)`, which pushes the
                // aktiv/inaktiv label to the right end of the row.
                Text(
                    room.name,
                    Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // Eigener Status: aktiv (Primärfarbe) / inaktiv (rot).
                if (iAmActive) Text(
                    "aktiv",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                ) else Text(
                    "inaktiv",
                    color = red,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            room.members.forEach { member ->
                // Je Mitglied: ich selbst, eingeladen, online.
                val isMe = member.id == meState.value?.id
                val isInvited = member.status == "invited"
                // Eigener Status aus iAmActive; andere live aus dem
                // Talk-Zustand, sonst aus der Raumliste.
                val online = when {
                    isMe -> iAmActive
                    live -> member.id in talkState.value.online
                    else -> member.listening
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Eingeladen/online über StatusDot, offline = roter Punkt.
                    when {
                        // The invited check comes before `online`, so an invited member always
                        // gets the offline `StatusDot` even when the online rule would return
                        // true.
                        isInvited -> StatusDot(online = false)
                        online -> StatusDot(online = true, listening = true)
                        // Offline = rot.
                        else -> Box(
                            Modifier
                                .size(10.dp)
                                .background(red, CircleShape),
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // Suffixes are appended in a fixed order. For example, a member who is both
                    // the current user and invited is labelled "<name> (du) · eingeladen".
                    val label = member.name +
                        (if (isMe) " (du)" else "") +
                        (if (isInvited) " · eingeladen" else "")
                    Text(
                        label,
                        color = when {
                            // Uses the same precedence as the marker above (invited, then online,
                            // then red), so the text colour always matches the dot beside it.
                            isInvited -> MaterialTheme.colorScheme.onSurfaceVariant
                            online -> MaterialTheme.colorScheme.onSurface
                            else -> red
                        },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Primäraktion je Status: inaktiv bzw. aktiv schalten.
                if (iAmActive) RoundIcon(
                    R.drawable.ic_stop,
                    "Inaktiv schalten",
                    remember { DeactivateRoomAction },
                    red,
                ) else RoundIcon(
                    R.drawable.ic_play,
                    "Aktiv schalten",
                    remember(talkState, context, onOpen, room) {
                        // Rebuilt whenever `talkState`, `context`, `onOpen` or `room` changes, so
                        // activating always uses the current callback and room.
                        ActivateRoomAction(room, context, onOpen, talkState)
                    },
                    MaterialTheme.colorScheme.primary,
                )
                // Teilen = Link/QR.
                RoundIcon(
                    R.drawable.ic_share,
                    "Einladungslink / QR-Code",
                    remember(room) { ShareRoomAction(room, shareRoomState) },
                    MaterialTheme.colorScheme.primary,
                )
                // Kontakt direkt einladen.
                RoundIcon(
                    R.drawable.ic_person_add,
                    "Kontakt einladen",
                    remember(room) { InviteContactAction(room, inviteToState) },
                )
                // Raum umbenennen.
                RoundIcon(
                    R.drawable.ic_edit,
                    "Umbenennen",
                    remember(room) { RenameRoomAction(room, renameRoomState) },
                )
                // Shown to every member, unlike delete. Both actions receive `confirmState`, so
                // they share the same confirmation slot.
                RoundIcon(
                    R.drawable.ic_logout,
                    "Raum verlassen",
                    remember(room, api) { LeaveRoomAction(room, api, confirmState) },
                )
                // Nur der Owner sieht Löschen.
                if (room.owner == meState.value?.id) {
                    RoundIcon(
                        R.drawable.ic_delete,
                        "Raum löschen",
                        remember(room, api) {
                            // Keyed on `room` and `api`, so a different API instance produces a
                            // fresh action object.
                            DeleteRoomAction(room, api, confirmState)
                        },
                        MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
    }
}
