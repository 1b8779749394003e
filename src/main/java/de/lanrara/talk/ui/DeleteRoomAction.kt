/*
 * Click handler that queues a confirmation prompt whose stored action deletes the room and
 * refreshes app state.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room

internal class DeleteRoomAction(
    private val room: Room,
    private val api: Api,
    private val confirm: MutableState<Pair<String, suspend () -> Unit>?>
) : () -> Unit {
    override fun invoke() {
        // Nothing runs here, and any pending prompt is replaced; the suspend lambda runs only when
        // something invokes it, such as runConfirmedAction.
        confirm.value = "Raum „${room.name}“ für alle löschen?" to {
            api.roomAction(room.id, "delete")
            AppState.refresh()
        }
    }
}
