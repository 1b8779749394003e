/*
 * Stops the service whenever false arrives; true values are ignored.
 */
package de.lanrara.talk.talk

import kotlinx.coroutines.flow.FlowCollector

internal class StopIfOffCollector(private val service: TalkService) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) service.stopSelf()
    }
}
