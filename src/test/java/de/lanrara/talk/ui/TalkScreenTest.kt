package de.lanrara.talk.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Prefs
import de.lanrara.talk.talk.TalkService
import de.lanrara.talk.waitForText
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class TalkScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val got = CopyOnWriteArrayList<Any>()
    private val button get() = compose.onNodeWithContentDescription("Sprechen")

    /** Zwei Kontakte mit gemeinsamem Raum; die App schaltet als erster den Funk ein, der andere hört mit. */
    private fun on(hold: Boolean): String {
        val me = TestEnv.user("Ida"); val peer = TestEnv.user("Otto")
        TestEnv.call(peer.token, "/api/contacts/request", JSONObject().put("id", me.id))
        val room = TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", peer.id)).getString("room")
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, b: Boolean) = size.also { Thread.sleep(20) }
        })
        Prefs(getApplicationContext()).holdToTalk = hold
        TestEnv.launch(me)
        compose.waitForText("Raum: Ida & Otto")
        button.performClick()
        compose.waitForText("Später"); compose.onNodeWithText("Später").performClick()
        wait { AppState.talk.value.roomId == room }
        OkHttpClient().newWebSocket(Request.Builder().url(TestEnv.url.replaceFirst("http", "ws") + "/api/ws")
            .header("x-account-token", peer.token).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got += text }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got += bytes }
        }).send(JSONObject().put("t", "join").put("room", room).toString())
        wait { AppState.talk.value.online.size == 2 }
        return me.id
    }

    private fun wait(cond: () -> Boolean) = compose.waitUntil(5_000) { Host.serve(); cond() }
    /** Der andere hört [id] sprechen, mit null: niemanden mehr. */
    private fun talk(id: String?) = wait { got.any { "$it".contains("\"t\":\"talk\"") && "$it".contains(id ?: "[]") } }

    @After fun off() { TalkService.stop(getApplicationContext()); Host.serve() }

    @Test fun switchingOnJoinsTheSelectedRoom() {
        on(hold = true)
        val nm = getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Funk aktiv" })
    }

    @Test fun holdSendsWhilePressed() {
        val me = on(hold = true)
        button.performTouchInput { down(center) }
        talk(me); wait { got.any { it is ByteString } }
        button.performTouchInput { up() }
        talk(null)
    }

    @Test fun toggleStartsAndEndsByTaps() {
        val me = on(hold = false)
        button.performClick(); talk(me)
        button.performClick(); talk(null)
    }

    @Test fun switchingOffStopsTheService() {
        on(hold = true)
        compose.onNodeWithContentDescription("Funk ausschalten").performClick()
        compose.onNodeWithText("Ausschalten").performClick()
        wait { TalkService.instance == null }
    }
}
