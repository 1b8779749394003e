/*
 * Reduces TalkUi to the fields the notification shows, with the name of the current room, so two
 * summaries are equal exactly when the notification would read the same.
 */
package de.lanrara.talk.talk

import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi

internal class UiSummaryMapper : suspend (TalkUi, List<Room>) -> List<Any?> {
    override suspend fun invoke(ui: TalkUi, rooms: List<Room>) =
        listOf(ui.conn, ui.speakerNames, ui.roomId, ui.line, ui.open, rooms.firstOrNull { it.id == ui.roomId }?.name)
}
