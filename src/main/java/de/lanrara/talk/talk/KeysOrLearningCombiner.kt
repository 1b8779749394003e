/*
 * Yields true if the int set is non-empty or the flag is true.
 */
package de.lanrara.talk.talk

internal class KeysOrLearningCombiner : suspend (Set<Int>, Boolean) -> Boolean {
    override suspend fun invoke(keys: Set<Int>, learning: Boolean) = keys.isNotEmpty() || learning
}
