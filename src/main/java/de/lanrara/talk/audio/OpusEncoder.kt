/*
 * Encodes 16 kHz mono 16-bit PCM to Opus, one packet per 640-byte frame, passed to a callback;
 * trailing bytes short of a full frame are not encoded.
 */
package de.lanrara.talk.audio

import io.github.jaredmdobson.concentus.OpusApplication
import io.github.jaredmdobson.concentus.OpusEncoder as Encoder

/** PCM (16 kHz mono, 16 bit) → Opus, ein Paket je 20-ms-Frame (640 Bytes). */
class OpusEncoder {
    private val enc = Encoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP)
    private val out = ByteArray(1276)

    fun encode(pcm: ByteArray, len: Int, out: (ByteArray) -> Unit) {
        var off = 0
        while (off + FRAME_BYTES <= len) {
            val n = enc.encode(pcm, off, FRAME_BYTES / 2, this.out, 0, this.out.size)
            // copyOf(n) detaches each packet from the reused output buffer.
            out(this.out.copyOf(n))
            off += FRAME_BYTES
        }
    }

    fun release() {
        enc.resetState()
    }

    companion object {
        const val FRAME_BYTES = 640
    }
}
