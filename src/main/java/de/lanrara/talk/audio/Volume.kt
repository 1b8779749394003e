package de.lanrara.talk.audio

/** Software-Verstärkung für Mikrofon und Empfang (1 = unverändert). */
object Volume {
    @Volatile var mic = 1f
    @Volatile var rx = 1f
}
