package de.lanrara.talk.data

/** Ein Suchtreffer. */
data class Found(val id: String, val name: String, val status: String)
