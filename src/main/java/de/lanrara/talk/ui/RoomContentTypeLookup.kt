/*
 * Turns a per-room content-type function into a lookup by list index.
 */
package de.lanrara.talk.ui

import de.lanrara.talk.data.Room

class RoomContentTypeLookup(
    private val contentType: Function1<Room, Any?>,
    private val items: List<Room>
) : Function1<Int, Any?> {
    /**
     * An out-of-range idx throws from the list access.
     */
    override operator fun invoke(idx: Int) = contentType(items[idx])
}
