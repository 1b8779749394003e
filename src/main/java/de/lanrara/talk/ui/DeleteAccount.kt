/*
 * Deletes the account through the API, then stops the talk service and clears local login state.
 */
package de.lanrara.talk.ui

import android.content.Context

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService

suspend fun deleteAccount(api: Api, context: Context, pw: String) {
    // If this throws, the service keeps running and nothing local is cleared.
    api.deleteAccount(pw)
    TalkService.stop(context)
    AppState.logoutLocal()
    AppState.prefs.lastEmail = ""
}
