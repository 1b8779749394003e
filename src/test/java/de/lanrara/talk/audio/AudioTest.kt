/*
 * Feeds a 440 Hz tone into Capture through Robolectric's shadow recorder and hands every packet
 * straight to Player. It then checks three things: playback turned active and then inactive, each
 * packet played 640 bytes, and the level callback rose above 0.3.
 */
package de.lanrara.talk.audio

import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    @Test fun capturedVoiceIsDecodedAndPlayed() {
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in off until off + size - 1 step 2) {
                    // Each sample advances the phase by 2π·440/16000, giving a 440 Hz sine at 16
                    // kHz with amplitude 8000. It is written little-endian, low byte first.
                    val s = (8000 * sin(t++ * 2 * PI * 440 / 16000)).toInt()
                    a[i] = s.toByte(); a[i + 1] = (s shr 8).toByte()
                }
                // At 16000 two-byte samples per second, 32 bytes make one millisecond, so sleeping
                // size/32 ms paces the reads like a real microphone.
                Thread.sleep(size / 32L)
                return size
            }
        })
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        val active = CopyOnWriteArrayList<Boolean>()
        val player = Player(ApplicationProvider.getApplicationContext()) { active += it }
        val packets = AtomicInteger()
        val levels = CopyOnWriteArrayList<Float>()
        val capture = Capture({ pkt, _ -> packets.incrementAndGet(); player.enqueue(pkt) }, { levels += it })
        capture.start()
        // Both wait loops share one 10 s deadline; when it passes, the assertions below fail
        // instead of the test hanging.
        val until = System.currentTimeMillis() + 10_000
        while (packets.get() < 10 && System.currentTimeMillis() < until) Thread.sleep(20)
        capture.stop()
        while (active.size < 2 && System.currentTimeMillis() < until) Thread.sleep(20)
        player.release()
        assertEquals(listOf(true, false), active)
                // Jedes Paket trägt 20 ms: 320 Samples zu 2 Bytes.
        assertEquals(packets.get() * 640, played.get())
        assertTrue(levels.any { it > 0.3f })
    }
}
