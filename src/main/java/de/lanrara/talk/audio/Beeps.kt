/*
 * Plays short feedback tones on the voice-call stream at volume 60 through one ToneGenerator.
 */
package de.lanrara.talk.audio

import android.media.AudioManager
import android.media.ToneGenerator

/** Signaltöne */
class Beeps {
    /**
     * If the generator cannot be created it stays null, and every tone call then does nothing.
     */
    private val tone: ToneGenerator? = runCatching {
        ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60)
    }.getOrNull()

    fun ok() {
        tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 90)
    }

    fun busy() {
        tone?.startTone(ToneGenerator.TONE_PROP_NACK, 300)
    }

    fun end() {
        tone?.startTone(ToneGenerator.TONE_CDMA_PIP, 120)
    }

    // Töne für Leitung auf/zu
    fun lineOpen() {
        tone?.startTone(ToneGenerator.TONE_PROP_ACK, 150)
    }

    fun lineClose() {
        tone?.startTone(ToneGenerator.TONE_PROP_PROMPT, 150)
    }

    fun release() {
        tone?.release()
    }
}
