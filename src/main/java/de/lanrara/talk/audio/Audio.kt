/*
 * Holds shared audio helpers: a log tag and in-place gain on little-endian 16-bit PCM.
 */
package de.lanrara.talk.audio

internal const val TAG = "TalkAudio"

internal fun applyGain(pcm: ByteArray, len: Int, g: Float) {
    if (g == 1f) return
    var i = 0
    while (i < len - 1) {
        // Example: a sample of 16384 with g = 2 clamps to 32767; an odd trailing byte is left
        // unchanged.
        val shortVal = (((pcm[i + 1].toInt() shl 8) or (pcm[i].toInt() and 0xFF)).toShort()
            .toInt() * g).toInt().coerceIn(-32768, 32767)
        pcm[i] = shortVal.toByte()
        pcm[i + 1] = (shortVal ushr 8).toByte()
        i += 2
    }
}
