/*
 * Invites each selected id to the room in order, then refreshes state.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room

internal suspend fun inviteAll(sel: List<String>, api: Api, room: Room, inviteTo: MutableState<Room?>) {
    // An empty sel still refreshes and clears; a failing invite stops the rest.
    sel.forEach { api.invite(room.id, it) }
    AppState.refresh()
    inviteTo.value = null
}
