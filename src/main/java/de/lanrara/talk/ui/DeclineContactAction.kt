package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Contact

/**
 * Builds a callback that hands a fresh decline to runSuspend each time.
 */
internal fun declineContactAction(
    runSuspend: (suspend () -> Unit) -> Unit,
    api: Api,
    contact: Contact
): () -> Unit = { runSuspend { declineContact(api, contact) } }
