/*
 * Pairs a nullable string and a flag unchanged, so both reach one collector.
 */
package de.lanrara.talk.talk

internal class SpeakerFlagPairing : suspend (String?, Boolean) -> Pair<String?, Boolean> {
    override suspend fun invoke(p1: String?, p2: Boolean) = p1 to p2
}
