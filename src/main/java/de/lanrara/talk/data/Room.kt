package de.lanrara.talk.data

/** Ein Funkraum mit seinen Mitgliedern. */
data class Room(
    val id: String,
    val name: String,
    val owner: String,
    val status: String,
    val invitedBy: String?,
    val members: List<Member>,
)
