/*
 * Runs a confirmed action, then clears the pending confirmation.
 */
package de.lanrara.talk.ui

import androidx.compose.runtime.MutableState

internal suspend fun runConfirmedAction(action: suspend () -> Unit, confirm: MutableState<Pair<String, suspend () -> Unit>?>) {
    action()
    // Skipped if action throws.
    confirm.value = null
}
