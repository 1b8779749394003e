package de.lanrara.talk.ui

import de.lanrara.talk.data.Api
import de.lanrara.talk.data.Contact

/**
 * Builds a callback that hands acceptContact to runSuspend each time.
 */
internal fun acceptContactAction(
    runSuspend: (suspend () -> Unit) -> Unit,
    api: Api,
    contact: Contact,
    onOpenRoom: () -> Unit
): () -> Unit = { runSuspend { acceptContact(api, contact, onOpenRoom) } }
