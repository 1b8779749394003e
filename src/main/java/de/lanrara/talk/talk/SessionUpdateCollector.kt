/*
 * Forwards every boolean it receives to the service's updateSession.
 */
package de.lanrara.talk.talk

import kotlinx.coroutines.flow.FlowCollector

internal class SessionUpdateCollector(private val service: TalkService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        service.updateSession(value)
    }
}
