/*
 * Changes the password through the API, then announces it via AppState.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState

suspend fun changePassword(api: Api, cur: String, neu: String) {
    api.changePassword(cur, neu)
    // Skipped if the API call throws, so success is only shown after it returns.
    AppState.say("Passwort geändert")
}
