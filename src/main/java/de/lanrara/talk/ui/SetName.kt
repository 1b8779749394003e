/*
 * Saves a trimmed name to the profile, stores the returned profile in AppState.me and then
 * refreshes.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

suspend fun setName(api: Api, name: String) {
    AppState.me.value = api.profile(name = name.trim())
    AppState.refresh()
}
