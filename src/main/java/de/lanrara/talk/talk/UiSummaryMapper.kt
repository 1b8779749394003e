/*
 * Reduces TalkUi to the fields the notification shows, with the name of the current room, so two
 * summaries are equal exactly when the notification would read the same.
 */
package de.lanrara.talk.talk

import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi

internal class UiSummaryMapper : suspend (TalkUi, List<Room>) -> List<Any?> {
    override suspend fun invoke(p1: TalkUi, p2: List<Room>) =
        listOf(p1.conn, p1.speakerNames, p1.roomId, p1.line, p1.open, p2.firstOrNull { it.id == p1.roomId }?.name)
}
