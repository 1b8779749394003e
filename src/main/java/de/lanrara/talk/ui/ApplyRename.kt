/*
 * Renames a room through the API, then refreshes shared app state.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room

internal suspend fun applyRename(
    api: Api,
    room: Room,
    name: MutableState<String>,
    renameRoom: MutableState<Room?>
) {
    api.rename(room.id, name.value.trim())
    AppState.refresh()
    // Cleared last, so a throwing rename or refresh leaves renameRoom set.
    renameRoom.value = null
}
