/*
 * Pairs a nullable string and a flag unchanged, so both reach one collector.
 */
package de.lanrara.talk.talk

internal class RoomPausedPairing : suspend (String?, Boolean) -> Pair<String?, Boolean> {
    override suspend fun invoke(room: String?, paused: Boolean) = room to paused
}
