/*
 * Reduces TalkUi to five fields in a list and ignores the rooms, so two summaries are equal
 * exactly when those fields are.
 */
package de.lanrara.talk.talk

import de.lanrara.talk.data.Room
import de.lanrara.talk.data.TalkUi

internal class UiSummaryMapper : suspend (TalkUi, List<Room>) -> List<Any?> {
    override suspend fun invoke(p1: TalkUi, p2: List<Room>) =
        listOf(p1.conn, p1.speakerNames, p1.roomId, p1.line, p1.open)
}
