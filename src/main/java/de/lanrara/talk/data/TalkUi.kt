package de.lanrara.talk.data

/** Zustand des Funks für die Oberfläche; `TalkUi()` ist "aus". */
data class TalkUi(
    val conn: Conn = Conn.OFF,
    val roomId: String? = null,
    val speakers: List<Person> = emptyList(),
    val online: Set<String> = emptySet(),
    val open: Boolean = false,
    val line: Boolean = false,
    val iTalk: Boolean = false,
    val capturing: Boolean = false,
    val receiving: Boolean = false,
    val deaf: Boolean = false,
    val level: Float = 0f,
    val calling: List<String> = emptyList(),
) {
    /** Wer zuerst spricht, oder null. */
    val speaker: Person? get() = speakers.firstOrNull()

    /** Namen aller Sprecher, z. B. "Anna, Ben". */
    val speakerNames: String get() = speakers.joinToString { it.name }

    /**
     * Im Gespräch, aber niemand hört: keiner der anderen ist im Raum (Funk aus, anderer Raum,
     * Funkloch) oder keiner hat die Hörprobe bestätigt (siehe checkHearing im TalkService).
     */
    fun notHeard(myId: String?): Boolean =
        conn == Conn.ONLINE && roomId != null && (iTalk || line || open) &&
            (deaf || (online - setOfNotNull(myId)).isEmpty())
}
