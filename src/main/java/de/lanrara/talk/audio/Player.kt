/*
 * Decodes queued packets on its own thread and plays them on a streaming AudioTrack. enqueue only
 * offers to an unbounded queue, while the loop polls with a 300 ms timeout. The first decoded
 * packet starts the track and reports onActive(true), and a timeout with nothing queued stops it
 * and reports onActive(false). release clears running and interrupts the thread, whose finally
 * block frees the track and reports a still-pending false.
 */
package de.lanrara.talk.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import io.github.jaredmdobson.concentus.OpusDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Spielt die Pakete eines Sprechers ab: `[seq u16][opus]` → 16 kHz mono über den Sprachkanal,
 * damit die Route aus AudioRoute gilt. enqueue blockiert nie; Dekodieren und Abspielen laufen im
 * eigenen Thread. onActive(true) beim ersten Ton, onActive(false) nach kurzer Stille, immer paarweise.
 */
class Player(context: Context, private val onActive: (Boolean) -> Unit) {
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var running = true
    /**
     * Declared after queue and running, so the thread never sees those fields uninitialized.
     */
    private val thread = Thread(::loop, "talk-player").apply { start() }

    fun enqueue(packet: ByteArray) {
        queue.offer(packet)
    }

    fun release() {
        running = false
        thread.interrupt()
    }

    private fun loop() {
        var track: AudioTrack? = null
        var active = false
        try {
            val dec = OpusDecoder(16000, 1)
            // Ein Opus-Paket trägt höchstens 120 ms.
            val pcm = ByteArray(16 * 120 * 2)
            val min = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(16000)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(min, 3200))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            while (running) {
                val pkt = queue.poll(IDLE_MS, TimeUnit.MILLISECONDS)
                if (pkt == null) {
                    // Stille: der Sprecher ist fertig.
                    if (active) { active = false; track.stop(); onActive(false) }
                    continue
                }
                // A packet needs at least one Opus byte after the 2-byte sequence number.
                if (pkt.size < 3) continue
                // Decoding starts past the 2-byte sequence number; decode returns samples, and
                // times 2 gives bytes, e.g. a 20 ms packet gives 320 samples = 640 bytes.
                val n = dec.decode(pkt, 2, pkt.size - 2, pcm, 0, pcm.size / 2, false) * 2
                applyGain(pcm, n, Volume.rx)
                if (!active) { active = true; track.play(); onActive(true) }
                track.write(pcm, 0, n)
            }
        } catch (_: InterruptedException) {
        } catch (e: Exception) {
            Log.e("TalkAudio", "Wiedergabe", e)
        } finally {
            track?.release()
            // Keeps onActive calls paired when the loop ends mid-speech.
            if (active) onActive(false)
        }
    }

    companion object {
        private const val IDLE_MS = 300L
    }
}
