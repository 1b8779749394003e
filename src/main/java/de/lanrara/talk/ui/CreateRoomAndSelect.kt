package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

internal suspend fun createRoomAndSelect(
    api: Api,
    name: String,
    ids: List<String>,
) {
    // If createRoom throws, selecting and refreshing are skipped.
    val token = api.createRoom(name, ids)
    AppState.selectRoom(token)
    AppState.refresh()
}
