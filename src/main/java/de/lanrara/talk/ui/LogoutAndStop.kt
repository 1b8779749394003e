/*
 * Stops the talk service first, then logs out through the API and clears local state.
 */
package de.lanrara.talk.ui

import android.content.Context

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService

suspend fun logoutAndStop(context: Context, api: Api) {
    TalkService.stop(context)
    api.logout()
    // Skipped if the API logout throws, though the service is already stopped.
    AppState.logoutLocal()
}
