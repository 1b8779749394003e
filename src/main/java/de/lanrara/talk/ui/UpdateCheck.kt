package de.lanrara.talk.ui

import de.lanrara.talk.data.AppState

/**
 * Manual update check; the first argument is always 18L here.
 */
suspend fun checkAppUpdate() {
        AppState.checkUpdate(18L, manual = true)
}
