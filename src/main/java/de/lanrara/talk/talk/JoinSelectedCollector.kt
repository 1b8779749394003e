/*
 * Flow collector that ignores each emitted pair and asks the service to run joinSelected.
 */
package de.lanrara.talk.talk

import kotlinx.coroutines.flow.FlowCollector

internal class JoinSelectedCollector(private val service: TalkService) :
    FlowCollector<Pair<String?, Boolean>> {
    override suspend fun emit(value: Pair<String?, Boolean>) {
        service.joinSelected()
    }
}
