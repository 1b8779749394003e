/*
 * Records 16 kHz mono 16-bit microphone audio on its own thread and encodes it to Opus. Each loop
 * fills a whole frame, applies the gain from Volume.mic and reports the level through onLevel.
 * Each encoded frame is sent to onPacket with a big-endian 16-bit sequence number in front.
 * start() and stop() only toggle the volatile running flag; the thread itself releases the
 * recorder and encoder and reports level 0 when it exits.
 */
package de.lanrara.talk.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log
import kotlin.math.sqrt

/** Mikrofon → Opus-Frames (20 ms), an onPacket geliefert */
class Capture(
    private val onPacket: (packet: ByteArray, level: Float) -> Unit,
    private val onLevel: (Float) -> Unit,
) {
    @Volatile private var running = false
    private var thread: Thread? = null
    /**
     * Keeps counting across start/stop cycles, because start does not reset it.
     */
    private var seq = 0

    fun start() {
        if (running) return
        running = true
        thread = Thread({
            var record: AudioRecord? = null
            var enc: OpusEncoder? = null
            try {
                val minBuf = AudioRecord.getMinBufferSize(
                    16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                )
                // VOICE_COMMUNICATION: Sprachquelle mit System-Echounterdrückung,
                // wo die Hardware sie kann
                record = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    maxOf(minBuf, 5120),
                )
                enc = OpusEncoder()
                record.startRecording()
                val buf = ByteArray(OpusEncoder.FRAME_BYTES)
                while (running) {
                    // A short or failed read leaves the frame incomplete; that frame is dropped
                    // and the loop begins a new one.
                    var off = 0
                    while (off < buf.size && running) {
                        val n = record.read(buf, off, buf.size - off)
                        if (n <= 0) break
                        off += n
                    }
                    if (off < buf.size) continue
                    // Software-Mikrofonempfindlichkeit
                    applyGain(buf, OpusEncoder.FRAME_BYTES, Volume.mic)
                    val level = level(buf)
                    onLevel(level)
                    enc.encode(buf, OpusEncoder.FRAME_BYTES) { opus ->
                        // Paket: uint16 Sequenz + Opus-Frame
                        val pkt = ByteArray(opus.size + 2)
                        // Example: seq 258 gives the bytes 0x01, 0x02; after 65535 it wraps to 0.
                        pkt[0] = (seq ushr 8).toByte()
                        pkt[1] = seq.toByte()
                        seq = (seq + 1) and 0xffff
                        System.arraycopy(opus, 0, pkt, 2, opus.size)
                        onPacket(pkt, level)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Aufnahme", e)
            } finally {
                runCatching { record?.stop() }
                record?.release()
                enc?.release()
                onLevel(0f)
            }
        }, "talk-capture").apply { priority = Thread.MAX_PRIORITY }
        thread!!.start()
    }

    fun stop() {
        running = false
        // Waits at most 500 ms for the thread to finish its current frame and clean up.
        thread?.join(500)
        thread = null
    }

    /** 0..1 (RMS / 8000) */
    private fun level(pcm: ByteArray): Float {
        var sum = 0.0
        var i = 0
        while (i < pcm.size) {
            val s = (((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort()).toDouble()
            sum += s * s
            i += 2
        }
        // Example: every sample at 4000 gives an RMS of 4000 and a level of 0.5; an RMS of 8000 or
        // more gives 1.
        val rms = sqrt(sum / (pcm.size / 2))
        return (rms / 8000.0).coerceIn(0.0, 1.0).toFloat()
    }
}
