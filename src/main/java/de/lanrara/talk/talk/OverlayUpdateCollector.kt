/*
 * Unpacks each pair into the TalkUi and the visibility flag and passes them to the overlay's
 * update; nothing happens while the service's overlay is null.
 */
package de.lanrara.talk.talk

import de.lanrara.talk.data.TalkUi
import kotlinx.coroutines.flow.FlowCollector

internal class OverlayUpdateCollector(private val service: TalkService) :
    FlowCollector<Pair<TalkUi, Boolean>> {
    override suspend fun emit(value: Pair<TalkUi, Boolean>) {
        val ui = value.first
        val visible = value.second
        service.overlay?.update(ui, visible)
    }
}
