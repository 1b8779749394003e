/*
 * A click handler that first selects the given room by its id and then calls onOpen.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room

internal class SelectRoomClick(private val room: Room, private val onOpen: () -> Unit) : () -> Unit {
    override fun invoke() {
        AppState.selectRoom(room.id)
        onOpen()
    }
}
