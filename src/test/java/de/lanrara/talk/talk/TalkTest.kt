/*
 * Runs talk features end to end against the test host. A Duo stands for a second connected
 * participant: the test sends its messages with d.send and inspects the frames it received with
 * d.heard. Each test sets preferences in the Duo lambda, then waits on AppState.talk, UI text, the
 * notification or the Robolectric audio shadows. later advances the main looper clock so timers
 * fire without real waiting. The @After hook stops TalkService and serves the host once, so no
 * service carries into the next test.
 */
package de.lanrara.talk.talk

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.ToneGenerator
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
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** Sprechen, Hören, Freisprechen, Dauerfunk und Hörprobe, mit Otto als zweitem Gerät im Raum. */
@RunWith(RobolectricTestRunner::class)
class TalkTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so the node is looked up again on every use instead of being held from an older
     * composition.
     */
    private val button get() = compose.onNodeWithContentDescription("Sprechen")
    /**
     * Reads the current state on every access, so wait lambdas see fresh values.
     */
    private val t get() = AppState.talk.value
    private val app get() = getApplicationContext<Application>()
    /**
     * Waits until the Duo has heard a message that contains both a "talk" type and the given id as
     * a quoted JSON string.
     */
    private fun Duo.talking(id: String) = wait { heard("\"t\":\"talk\"", "\"$id\"") }
    /**
     * Advances the main looper by ms, so callbacks posted with delays up to then run immediately.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    /**
     * getDeclaredField finds only fields declared on the object's own class, not inherited ones.
     * isAccessible lets private fields be read and written.
     */
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }

    @After fun off() { TalkService.stop(app); Host.serve() }

    /**
     * With holdToTalk off, one click starts talking. A click while the peer speaks must show the
     * busy text instead.
     */
    @Test fun busyQuotaAndThreeMinutes() {
        val d = Duo(compose) { holdToTalk = false }
        d.send("talk_start"); d.wait { t.speaker != null }
        button.performClick(); compose.waitForText("Otto spricht gerade")
        d.send("talk_end"); d.wait { t.speaker == null }
        button.performClick(); d.talking(d.me.id)
        // Der Stand-in misst die 3 Minuten ab Sendebeginn; der liegt nun so weit zurück.
        val conn = (TestEnv.server.field("conns").get(TestEnv.server) as List<*>)
            .first { c -> c!!.field("me").get(c).let { it.field("id").get(it) } == d.me.id }!!
        // 181 000 ms lies just past 180 000 ms, the three minutes, so the limit is already
        // exceeded.
        conn.field("talkSince").setLong(conn, System.currentTimeMillis() - 181_000)
        compose.waitForText("Nach 3 Minuten automatisch beendet")
        // Die 10 Stunden für heute sind aufgebraucht.
        conn.field("me").get(conn).let { it.field("usedMs").setLong(it, 10 * 3_600_000L) }
        button.performClick(); compose.waitForText("Sendezeit für heute aufgebraucht")
    }

    @Test fun hearOthers() {
        val d = Duo(compose)
        val played = AtomicInteger()
        // Sums the byte count of every buffer written to an AudioTrack.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        d.send("talk_start"); compose.waitForText("Otto spricht")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        d.wait { nm.getNotification(1).extras.getString(Notification.EXTRA_TEXT) == "Otto spricht" }
        val enc = OpusEncoder()
        // Each frame is two header bytes, 0 and the sequence number i, followed by the Opus packet
        // that the encoder produced from 640 zero bytes.
        repeat(10) { i -> enc.encode(ByteArray(640), 640) { d.ws.send((byteArrayOf(0, i.toByte()) + it).toByteString()) } }
        // Zehn Pakete zu 20 ms gespielt, danach der Endton.
        d.wait { played.get() == 6400 && ShadowToneGenerator.getPlayedTones().any { it.type() == ToneGenerator.TONE_CDMA_PIP } }
    }

    @Test fun handsFreeLine() {
        // lineHoldSec = 5 is the hold time checked below. After the app stops talking, the line
        // survives 3 s and ends by 6 s.
        val d = Duo(compose) { handsFree = true; lineHoldSec = 5 }
        d.send("talk_start"); d.wait { t.line }
        // With d.voice set, the test waits for the app's own id to be announced as talking.
        d.voice = true; d.talking(d.me.id)
        d.send("talk_end"); d.voice = false; d.wait { t.speaker == null }
        // Each poll advances the clock 500 ms until the app has stopped talking.
        d.wait { later(500); !t.iTalk }
        later(3_000); assertTrue(t.line)
        later(3_000); assertFalse(t.line)
    }

    @Test fun permanentChannel() {
        val d = Duo(compose) { dauerfunk = true }
        later(3_000)  // kein Auflegen in den letzten 3 s
        d.send("talk_start"); d.wait { t.open }
        // Covers four ways the channel closes: the in-app button, the notification action, a
        // hangup from the peer, and the peer's socket closing normally with code 1000.
        compose.onNodeWithText("Auflegen").performClick(); compose.waitForText("Aufgelegt")
        d.send("open"); d.wait { t.open }
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Sends the action's PendingIntent, as the system does when the notification button is
        // tapped.
        nm.getNotification(1).actions.first { it.title == "Auflegen" }.actionIntent.send()
        d.wait { !t.open }
        d.send("open"); d.wait { t.open }
        d.send("hangup"); compose.waitForText("Otto hat aufgelegt")
        d.send("open"); d.wait { t.open }
        d.ws.close(1000, null); compose.waitForText("Dauerfunk beendet: niemand mehr da")
    }

    @Test fun hearingCheck() {
        val d = Duo(compose) { holdToTalk = false }
        // Each poll advances 250 ms until the probe message reaches the Duo.
        button.performClick(); d.wait { later(250); d.heard("\"t\":\"probe\"") }
        // Otto antwortet nicht: nach 2,5 s Warnung und Vibration.
        d.wait { later(500); t.deaf }
        compose.waitForText("Der andere hört dich nicht")
        // The warning vibration must last exactly 400 ms.
        assertEquals(400L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        // A hear reply with call = true turns into a busy notice; a plain hear clears the deaf
        // state.
        d.send("hear", "call" to true); compose.waitForText("Otto telefoniert gerade")
        d.send("hear"); d.wait { !t.deaf }
        // Ottos Probe beantwortet die App.
        d.send("probe"); d.wait { d.heard("\"t\":\"heard\"", "\"${d.me.id}\"") }
    }
}
