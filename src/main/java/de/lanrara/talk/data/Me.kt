package de.lanrara.talk.data

/** Die eigene Person. */
data class Me(val id: String, val email: String, val name: String, val discoverable: Boolean)
