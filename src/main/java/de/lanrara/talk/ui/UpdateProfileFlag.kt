/*
 * Sets the discoverable flag through the API and stores the returned profile in AppState.me.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

suspend fun updateProfileFlag(api: Api, on: Boolean) {
    AppState.me.value = api.profile(discoverable = on)
}
