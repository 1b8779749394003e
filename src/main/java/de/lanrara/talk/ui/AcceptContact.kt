package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Contact

internal suspend fun acceptContact(api: Api, contact: Contact, onOpenRoom: () -> Unit) {
    val response = api.accept(contact.id)
    val roomId = response.optString("room")


    // An empty room id keeps the current selection, yet onOpenRoom still runs.
    if (roomId.isNotEmpty()) {
        AppState.selectRoom(roomId)
    }
    AppState.refresh()
    AppState.say("${contact.name} ist jetzt dein Kontakt. Euer Funkraum ist bereit.")
    onOpenRoom()
}
