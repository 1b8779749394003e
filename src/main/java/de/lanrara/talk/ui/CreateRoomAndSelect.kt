package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState
import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

internal suspend fun createRoomAndSelect(
    api: Api,
    name: String,
    ids: List<String>,
    create: MutableState<Boolean>
) {
    // If createRoom throws, selecting, refreshing and resetting the create flag are all skipped.
    val token = api.createRoom(name, ids)
    AppState.selectRoom(token)
    AppState.refresh()
    create.value = false
}
