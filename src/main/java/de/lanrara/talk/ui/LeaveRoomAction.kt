/*
 * Click handler that queues a confirmation prompt whose action leaves the room and refreshes app
 * state.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room

internal class LeaveRoomAction(
    private val room: Room,
    private val api: Api,
    private val confirm: MutableState<Pair<String, suspend () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        // Replaces any pending prompt; the lambda runs only when invoked later.
        confirm.value = "Raum „${room.name}“ verlassen?" to {
            api.roomAction(room.id, "leave")
            AppState.refresh()
        }
    }
}
