package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Found

internal suspend fun requestContact(api: Api, found: Found, result: (Found) -> Unit) {
    val response = api.request(found.id)
    val status = response.optString("status")


    result(found.copy(status = status))
    // Any status other than "accepted", including an empty one, is announced as a sent request.
    AppState.say(
        if (status == "accepted") "${found.name} ist jetzt dein Kontakt" else "Anfrage an ${found.name} gesendet"
    )
    AppState.refresh()
}
