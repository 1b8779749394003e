/*
 * Drives the talk controls end to end, with the app and a peer in a shared room. The covered paths
 * are a learned hardware key used both in the app and through the media session, the overlay
 * bubble shown while the activity is in the background, and reconnection with retries after
 * network loss. Progress is observed through AppState.talk and through the messages the peer's
 * socket receives.
 */
package de.lanrara.talk.talk

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.media.session.MediaSession
import android.net.ConnectivityManager
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.Duo
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import de.lanrara.talk.data.Prefs
import de.lanrara.talk.waitForText
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class ControlTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val t get() = AppState.talk.value
    private val ctx get() = getApplicationContext<android.app.Application>()
    /**
     * Reads the service's private session field by reflection; it is null once no media session is
     * held.
     */
    private val session get() = TalkService.instance!!.let { it.field("session").get(it) as MediaSession? }
    /**
     * Advances the main looper clock, so delayed retries and long-press timeouts fire without real
     * waiting.
     */
    private fun later(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }
    /**
     * Matches only clickable nodes with the text, and scrolls them into view first.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    /**
     * Waits for a talk message containing part, then clears got so the next wait cannot match an
     * older message.
     */
    private fun Duo.talk(part: String) { wait { heard("\"t\":\"talk\"", part) }; got.clear() }

    /**
     * Stopping the service after each test keeps later tests from inheriting a running connection
     * or overlay.
     */
    @After fun off() { TalkService.stop(ctx); Host.serve() }

    /** Taste anlernen, in der App und über die Mediensitzung damit senden, wieder vergessen. */
    @Test fun talkKey() {
        val d = Duo(compose)
        fun key(a: Int) = d.app.onActivity { it.dispatchKeyEvent(KeyEvent(a, KeyEvent.KEYCODE_HEADSETHOOK)) }
        compose.onNodeWithText("Einstellungen").performClick()
        // Opens learning mode, after which the next key press is stored as the talk key.
        tap("Taste anlernen"); compose.waitForText("Drücke jetzt")
        key(KeyEvent.ACTION_DOWN); key(KeyEvent.ACTION_UP)
        compose.waitForText("Sendetaste gespeichert: Kopfhörer-Taste")
        // In der App: lang gehalten sendet, solange die Taste unten ist.
        key(KeyEvent.ACTION_DOWN); d.talk(d.me.id)
        later(1_000); key(KeyEvent.ACTION_UP); d.talk("[]")
        // Über die Mediensitzung, wie das System sie ruft: kurz gedrückt schaltet ein, der nächste Druck aus.
        val cb = session!!.field("mCbStub").get(session)
        fun media(a: Int) = cb.javaClass.getMethod("onMediaButtonFromController", String::class.java, Int::class.java,
            Int::class.java, Intent::class.java).apply { isAccessible = true }.invoke(cb, "x", 0, 0,
            Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(a, KeyEvent.KEYCODE_HEADSETHOOK)))
        // Over the media session a short press toggles: down and up switches sending on, and the
        // next down alone switches it off.
        media(KeyEvent.ACTION_DOWN); media(KeyEvent.ACTION_UP); d.talk(d.me.id)
        media(KeyEvent.ACTION_DOWN); d.talk("[]")
        // Tapping the stored key's label forgets it, which must empty pttKeys and release the
        // media session.
        compose.onNodeWithText("Kopfhörer-Taste").performSemanticsAction(SemanticsActions.OnClick)
        d.wait { AppState.pttKeys.value.isEmpty() && session == null }
    }

    /** Der Knopf über anderen Apps: Größe aus den Einstellungen, Farben, Ziehen, Tippen. */
    @Test fun overlayBubble() {
        ShadowSettings.setCanDrawOverlays(true)
        val d = Duo(compose)
        compose.onNodeWithText("Einstellungen").performClick()
        // Finds the size slider by its range 44 to 120 and current value 56, and sets it to 80.
        compose.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo(56f, 44f..120f))).performScrollTo()
            .performSemanticsAction(SemanticsActions.SetProgress) { it(80f) }
        // Moving the activity back to CREATED puts it in the background, which must make the
        // service add the bubble window.
        d.app.moveToState(Lifecycle.State.CREATED)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(TalkService.instance!!.getSystemService(WindowManager::class.java))
        fun bubble() = wm.views.firstOrNull { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }
        d.wait { bubble() != null }
        val b = bubble()!!; val lp = b.layoutParams as WindowManager.LayoutParams
        // The bubble width must be 80 dp in pixels; at density 2 that is 160.
        assertEquals((80 * ctx.resources.displayMetrics.density).roundToInt(), lp.width)
        // Records the paint color of every circle the bubble draws, in drawing order.
        fun colors() = ArrayList<Int>().also { c ->
            b.draw(object : Canvas() { override fun drawCircle(x: Float, y: Float, r: Float, p: Paint) { c += p.color } }) }
        fun touch(a: Int, x: Float = 100f) = b.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, 100f, 0))
        fun tapIt() { touch(MotionEvent.ACTION_DOWN); touch(MotionEvent.ACTION_UP) }
        assertEquals(0xFF1FF3CD.toInt(), colors()[0])
        // Lange drücken und ziehen: die Stelle bleibt gespeichert.
        val x0 = lp.x
        // Holding for one second before moving turns the touch into a drag; moving from x 100 to
        // 150 must shift and store the position by 50.
        touch(MotionEvent.ACTION_DOWN); later(1_000); touch(MotionEvent.ACTION_MOVE, 150f); touch(MotionEvent.ACTION_UP, 150f)
        assertEquals(x0 + 50, Prefs(ctx).overlayX)
        // Tippen öffnet die Leitung: blauer Rand; spricht Otto, wird der Knopf gelb.
        tapIt(); d.wait { t.line }
        // Once the line is open, the second circle drawn carries the blue ring color.
        assertEquals(0xFF2563EB.toInt(), colors()[1])
        d.send("talk_start"); d.wait { t.speaker != null }
        assertEquals(0xFFFBBF24.toInt(), colors()[0])
        // Im offenen Dauerfunk legt Tippen auf.
        d.send("open"); d.wait { t.open }
        tapIt(); d.wait { !t.open }
    }

    /** Ohne Netz: Nachladen einmal später, Funk mit Wartezeit und sofort, wenn das Netz zurück ist. */
    @Test fun reconnectAndRetry() {
        val tries = AtomicInteger()
        // Port 0 picks a free port. The thread accepts and closes every connection at once and
        // counts each attempt, so a dead server can be told apart from a working one.
        val dead = ServerSocket(0)
        thread(isDaemon = true) { runCatching { while (true) { dead.accept().close(); tries.incrementAndGet() } } }
        val prefs = Prefs(ctx)
        // Switching the stored server between the real URL and the dead port acts as turning the
        // network on or off.
        fun net(on: Boolean) { prefs.server = if (on) TestEnv.url else "http://127.0.0.1:${dead.localPort}" }
        fun until(cond: () -> Boolean) = compose.waitUntil(5_000) { Host.serve(); cond() }
        val me = TestEnv.user("Ida"); val peer = TestEnv.user("Otto")
        val app = TestEnv.launch(me); compose.waitForText("Kein Raum gewählt")
        // The contact request is made while the app is in the background and unreachable, so it
        // only shows up after a successful reload.
        app.moveToState(Lifecycle.State.CREATED); net(false)
        TestEnv.call(peer.token, "/api/contacts/request", JSONObject().put("id", me.id))
        app.moveToState(Lifecycle.State.RESUMED)
        until { tries.get() > 0 }
        // Advancing the clock one second per poll lets a delayed reload retry until the contacts
        // arrive.
        net(true); until { later(1_000); AppState.contacts.value.isNotEmpty() }
        net(false)
        val n = tries.get()
        // Tapping the button switches the radio on; the dialog that follows is dismissed with its
        // later button.
        compose.onNodeWithContentDescription("Sprechen").performClick()
        compose.waitForText("Später"); compose.onNodeWithText("Später").performClick()
        until { tries.get() > n }
        val m = tries.get()
        // A further attempt after advancing the clock shows that connecting retries after a delay.
        until { later(1_000); tries.get() > m }
        net(true)
        val cm = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))
        // Reporting an available network on every registered callback must make the app reconnect
        // at once and go ONLINE.
        until { cm.networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }; t.conn == Conn.ONLINE }
        // Closing the socket makes accept throw, which ends the counting thread inside
        // runCatching.
        dead.close()
    }
}
