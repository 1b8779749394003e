package de.lanrara.talk.ui

import de.lanrara.talk.data.Room

// Default content type for room rows: none
object NullRoomContentType : Function1<Room, Void?> {
    /**
     * Every room maps to null, so all rows share one content type.
     */
    override operator fun invoke(it: Room): Void? = null
}
