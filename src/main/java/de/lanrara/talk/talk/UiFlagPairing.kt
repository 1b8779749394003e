/*
 * Pairs a TalkUi with a flag unchanged, so both flow to one collector.
 */
package de.lanrara.talk.talk

import de.lanrara.talk.data.TalkUi

internal class UiFlagPairing : suspend (TalkUi, Boolean) -> Pair<TalkUi, Boolean> {
    override suspend fun invoke(p1: TalkUi, p2: Boolean) = p1 to p2
}
