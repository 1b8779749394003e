/*
 * Turns a per-room key function into a lookup by list index.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.Room

class RoomKeyLookup(
    private val key: Function1<Room, Any>,
    private val items: List<Room>
) : Function1<Int, Any> {
    /**
     * idx must lie within items.
     */
    override operator fun invoke(idx: Int) = key(items[idx])
}
