package de.lanrara.talk.data

/** Ein wählbarer Audio-Ausgang. */
data class Output(val key: String, val label: String)
