/*
 * Click handler that marks a room as the invite target by storing it in shared state.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Room

internal class InviteContactAction(
    private val room: Room,
    private val inviteTo: MutableState<Room?>
) : () -> Unit {
    override fun invoke() {
        inviteTo.value = room
    }
}
