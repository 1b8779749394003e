/*
 * Packs one room, a context, an open callback and the talk state into a no-argument function
 * object, so that it can be passed on as a click handler. Invoking it hands all four to activate.
 */
package de.lanrara.talk.ui

import android.content.Context
import androidx.compose.runtime.State
import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi

internal class ActivateRoomAction(
    private val room: Room,
    private val context: Context,
    private val onOpen: () -> Unit,
    private val talkState: State<TalkUi>
) : () -> Unit {
    override fun invoke() {
        activate(context, onOpen, talkState, room)
    }
}
