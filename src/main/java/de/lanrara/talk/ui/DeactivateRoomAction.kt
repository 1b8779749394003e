/*
 * A no-argument action that sets the app state to paused when invoked.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.AppState

internal object DeactivateRoomAction : () -> Unit {
    override fun invoke() = AppState.setPaused(true)
}
