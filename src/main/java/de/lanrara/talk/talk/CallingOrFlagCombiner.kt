/*
 * Yields true if the int set is non-empty or the flag is true.
 */
package de.lanrara.talk.talk

internal class CallingOrFlagCombiner : suspend (Set<Int>, Boolean) -> Boolean {
    override suspend fun invoke(p1: Set<Int>, p2: Boolean) = p1.isNotEmpty() || p2
}
