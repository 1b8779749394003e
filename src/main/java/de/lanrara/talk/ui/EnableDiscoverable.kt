package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

internal suspend fun enableDiscoverable(api: Api) {
    // Overwrites AppState.me with whatever profile this call returns.
    AppState.me.value = api.profile(null, true)
}
