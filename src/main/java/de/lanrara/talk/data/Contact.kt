package de.lanrara.talk.data

/** Ein Kontakt. */
data class Contact(val id: String, val name: String, val email: String, val status: String, val online: Boolean)
