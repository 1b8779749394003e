package de.lanrara.talk.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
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
import de.lanrara.talk.data.Room

/**
 * Row content for the room list. The State values are read during composition, so the row
 * recomposes when selection, pause or connection changes.
 */
class RoomItemContent(
    private val items: List<Room>,
    private val onOpen: () -> Unit,
    private val selected: State<String?>,
    private val paused: State<Boolean>,
    private val t: State<run.TalkState>,
    private val me: State<de.lanrara.talk.data.User?>,
    private val ctx: Context,
    private val api: Api,
    private val shareRoom: MutableState<Room?>,
    private val inviteTo: MutableState<Room?>,
    private val renameRoom: MutableState<Room?>,
    private val confirm: MutableState<Pair<String, () -> Unit>?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(`$this$items`: LazyItemScope, idx: Int) {
        val r = items[idx]
        val sel = r.id == selected.value
        // Selected room with a running, unpaused connection
        val off = sel && !paused.value && t.value.conn != Conn.OFF
        // Connection is online in this very room
        val act = t.value.conn == Conn.ONLINE && t.value.roomId == r.id
        // The error color is resolved here, inside composition, and passed down as a plain value.
        val err = MaterialTheme.colorScheme.error
        // The click lambda is remembered per room and onOpen, so it is reused across
        // recompositions until either changes. A selected row gets a 15% primary tint.
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(r, onOpen) { { onOpen() } }),
            colors = if (sel) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)) else CardDefaults.cardColors()
        ) { RoomItemDetails(r, off, err, act, me, t, ctx, onOpen, api, shareRoom, inviteTo, renameRoom, confirm) }
    }
}
