/*
 * Click handler that stores the room as the rename target, which applyRename later clears.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Room

internal class RenameRoomAction(
    private val room: Room,
    private val renameRoom: MutableState<Room?>
) : () -> Unit {
    override fun invoke() {
        renameRoom.value = room
    }
}
