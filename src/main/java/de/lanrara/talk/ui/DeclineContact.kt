package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Contact

internal suspend fun declineContact(api: Api, contact: Contact) {
    api.decline(contact.id)
    // Refresh runs only after decline returns; if decline throws, it is skipped.
    AppState.refresh()
}
