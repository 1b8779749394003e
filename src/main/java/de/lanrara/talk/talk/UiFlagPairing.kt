/*
 * Pairs a TalkUi with a flag unchanged, so both flow to one collector.
 */
package de.lanrara.talk.talk

import de.lanrara.talk.data.TalkUi

internal class UiFlagPairing : suspend (TalkUi, Boolean) -> Pair<TalkUi, Boolean> {
    override suspend fun invoke(ui: TalkUi, visible: Boolean) = ui to visible
}
