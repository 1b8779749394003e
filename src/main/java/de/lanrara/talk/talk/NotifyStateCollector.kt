/*
 * Calls notifyState on the service for every summary, ignoring its contents.
 */
package de.lanrara.talk.talk

import kotlinx.coroutines.flow.FlowCollector

internal class NotifyStateCollector(private val service: TalkService) : FlowCollector<List<Any?>> {
    override suspend fun emit(value: List<Any?>) {
        service.notifyState()
    }
}
