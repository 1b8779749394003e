package de.lanrara.talk.data

/** Verbindungszustand. */
enum class Conn { OFF, CONNECTING, ONLINE }
