package de.lanrara.talk.data

/** Ein Mitglied eines Raums. */
data class Member(val id: String, val name: String, val status: String, val online: Boolean, val listening: Boolean)
