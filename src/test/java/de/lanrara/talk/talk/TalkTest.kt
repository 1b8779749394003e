package de.lanrara.talk.talk

import android.app.Notification
import android.app.NotificationManager
import android.media.ToneGenerator
import android.os.SystemClock
import android.os.Vibrator
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.Duo
import de.lanrara.talk.TestEnv
import de.lanrara.talk.audio.OpusEncoder
import de.lanrara.talk.data.AppState
import de.lanrara.talk.waitForText
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToneGenerator
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class TalkTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val button get() = compose.onNodeWithContentDescription("Sprechen")
    private val t get() = AppState.talk.value
    private fun Duo.talking(id: String) = wait { heard("\"t\":\"talk\"", id) }
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    @After fun off() { TalkService.stop(getApplicationContext()); Host.serve() }

    /** Das Feld [name] eines Objekts im Stand-in. */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

    @Test fun busyQuotaAndThreeMinutes() {
        val d = Duo(compose) { holdToTalk = false }
        println("CLOCK ${SystemClock.elapsedRealtime()}")
        d.send("talk_start"); d.wait { t.speaker != null }
        button.performClick(); compose.waitForText("Otto spricht gerade")
        d.send("talk_end"); d.wait { t.speaker == null }
        button.performClick(); d.talking(d.me.id)
        // Der Stand-in misst die 3 Minuten ab Sendebeginn: der liegt nun 3 Minuten zurück.
        val conn = (TestEnv.server.field("conns").get(TestEnv.server) as List<*>).first { c ->
            c!!.field("me").get(c).let { it.field("id").get(it) } == d.me.id }!!
        conn.field("talkSince").setLong(conn, System.currentTimeMillis() - 181_000)
        compose.waitForText("Nach 3 Minuten automatisch beendet")
        // Das Tageskontingent ist aufgebraucht.
        conn.field("me").get(conn).let { it.field("usedMs").setLong(it, 10 * 3_600_000L) }
        button.performClick()
        compose.waitForText("Sendezeit für heute aufgebraucht")
        println("CLOCK ${SystemClock.elapsedRealtime()}")
    }

    @Test fun hearOthers() {
        val d = Duo(compose)
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        d.send("talk_start"); compose.waitForText("Otto spricht")
        val nm = shadowOf(getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java))
        assertEquals("Otto spricht", nm.getNotification(1).extras.getString(Notification.EXTRA_TEXT))
        val enc = OpusEncoder()
        repeat(10) { i -> enc.encode(ByteArray(640), 640) { d.ws.send((byteArrayOf(0, i.toByte()) + it).toByteString()) } }
        d.wait { played.get() == 6400 && ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_CDMA_PIP } }
        println("CLOCK ${SystemClock.elapsedRealtime()}")
    }

    @Test fun handsFreeLine() {
        val d = Duo(compose) { handsFree = true; lineHoldSec = 5 }
        d.send("talk_start"); d.wait { t.line }
        d.voice = true; d.talking(d.me.id)
        d.send("talk_end"); d.voice = false
        d.wait { later(500); !t.iTalk }
        later(3_000); assertTrue(t.line)
        later(3_000); assertTrue(!t.line)
    }

    @Test fun permanentChannel() {
        val d = Duo(compose) { dauerfunk = true }
        println("CLOCK ${SystemClock.elapsedRealtime()}")
        d.send("talk_start"); d.wait { t.open }
        compose.onNodeWithText("Auflegen").performClick(); compose.waitForText("Aufgelegt")
        d.send("open"); d.wait { t.open }
        val nm = shadowOf(getApplicationContext<android.app.Application>().getSystemService(NotificationManager::class.java))
        nm.getNotification(1).actions.first { it.title == "Auflegen" }.actionIntent.send()
        d.wait { !t.open }
        d.send("open"); d.wait { t.open }
        d.send("hangup"); compose.waitForText("Otto hat aufgelegt")
        d.send("open"); d.wait { t.open }
        d.ws.close(1000, null); compose.waitForText("Dauerfunk beendet: niemand mehr da")
    }

    @Test fun hearingCheck() {
        val d = Duo(compose) { holdToTalk = false }
        button.performClick(); d.wait { d.heard("\"t\":\"probe\"") }
        d.wait { later(500); t.deaf }
        compose.waitForText("Der andere hört dich nicht")
        val v = getApplicationContext<android.app.Application>().getSystemService(Vibrator::class.java)
        assertEquals(400L, shadowOf(v).milliseconds)
        d.send("hear", "call" to true); compose.waitForText("Otto telefoniert gerade")
        d.send("hear"); d.wait { !t.deaf }
    }
}
