/*
 * Draws one joined room as a full-width clickable card whose look follows shared selection and
 * connection state. It derives three flags from the passed State values and tints the card when
 * selected. It then hands the flags and the dialog state holders to RoomCardContent, which renders
 * the card body.
 */
package de.lanrara.talk.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Conn
import de.lanrara.talk.data.Me
import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi

/**
 * Reading the State values here makes the card recompose when selection, pause, connection or user
 * changes; the MutableState holders are only passed on.
 */
@Composable
fun JoinedRoomItem(
    r: Room,
    onOpen: () -> Unit,
    selected: State<String?>,
    paused: State<Boolean>,
    t: State<TalkUi>,
    me: State<Me?>,
    ctx: Context,
    api: Api,
    shareRoom: MutableState<Room?>,
    inviteTo: MutableState<Room?>,
    renameRoom: MutableState<Room?>,
    confirm: MutableState<Pair<String, suspend () -> Unit>?>
) {
    // sel sets the card tint below and is a precondition for active.
    val sel = r.id == selected.value
    // Selected room with a running, unpaused connection
    val active = sel && !paused.value && t.value.conn != Conn.OFF
    // Connection is online in this very room
    val live = t.value.conn == Conn.ONLINE && t.value.roomId == r.id
    // Resolved once here and handed to RoomCardContent as a plain colour.
    val err = MaterialTheme.colorScheme.error
    // The click object is remembered per r and onOpen, so recompositions reuse it until either
    // changes; selected cards get primary at 15% alpha.
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = remember(r, onOpen) { SelectRoomClick(r, onOpen) }),
        colors = if (sel) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)) else CardDefaults.cardColors()
    ) { with(RoomCardContent(r, active, err, live, me, t, ctx, onOpen, api, shareRoom, inviteTo, renameRoom, confirm)) { invoke() } }
}
