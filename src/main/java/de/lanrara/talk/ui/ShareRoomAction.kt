/*
 * Invoking this action writes its room into the shared mutable state, replacing any room that was
 * held there before.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Room

internal class ShareRoomAction(private val room: Room, private val shareRoomState: MutableState<Room?>) : () -> Unit {
    override fun invoke() {
        shareRoomState.value = room
    }
}
