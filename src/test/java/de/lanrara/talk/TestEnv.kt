package de.lanrara.talk

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Prefs
import de.lanrara.talk.data.TalkUi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.sin
import kotlinx.coroutines.Job
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper
import stub.host.Host
import stub.server.StubServer

/** Gemeinsame Testumgebung: der Server-Stand-in, Konten darauf und die App, die auf ihn zeigt. */
object TestEnv {
    val server = StubServer()
    val url: String by lazy { server.start() }
    private val http = OkHttpClient()
    private var n = 0

    data class User(val email: String, val token: String, val id: String, val name: String)

    /** Roher Aufruf am Stand-in, als hätte ein anderes Gerät ihn geschickt. */
    fun call(token: String?, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url(url + path)
        token?.let { req.header("x-account-token", it) }
        if (body != null) req.post(body.toString().toRequestBody("application/json".toMediaType()))
        return http.newCall(req.build()).execute().use { JSONObject(it.body.string()) }
    }

    /** Ein neues, bestätigtes und auffindbares Konto. */
    fun user(name: String): User {
        val email = "${name.lowercase()}${++n}@test.example"
        call(null, "/api/account/register", JSONObject().put("email", email).put("password", "geheim1")
            .put("name", name).put("terms", true))
        val s = call(null, "/api/account/verify", JSONObject().put("email", email).put("code", server.code(email)))
        val token = s.getString("token")
        call(token, "/api/account/profile", JSONObject().put("discoverable", true))
        return User(email, token, s.getJSONObject("me").getString("id"), name)
    }

    /** Startet die App frisch, auf den Stand-in gestellt, optional angemeldet und mit einem Link. */
    fun launch(user: User? = null, link: Uri? = null): ActivityScenario<MainActivity> {
        // AppState lebt als Objekt über die Tests hinweg: zurück auf den Anfang.
        Host.reset()
        AppState.scope.coroutineContext[Job]!!.children.forEach { it.cancel() }
        ShadowLooper.idleMainLooper()
        AppState.me.value = null; AppState.contacts.value = emptyList(); AppState.rooms.value = emptyList()
        AppState.talk.value = TalkUi(); AppState.notice.value = null
        AppState.pendingJoin.value = null; AppState.updateOffer.value = null; AppState.learnKey.value = false
        Prefs(ApplicationProvider.getApplicationContext()).apply {
            server = url; token = user?.token; lastEmail = user?.email ?: ""
        }
        // Gleich wieder einlesen: alte Aktivitäten dürfen beim Neuzeichnen nie ohne prefs sein.
        AppState::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AppState, null)
        AppState.init(ApplicationProvider.getApplicationContext())
        Host.grantPermissions()
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        if (link != null) intent.setAction(Intent.ACTION_VIEW).data = link
        return ActivityScenario.launch(intent)
    }
}

/** Wartet, bis der Text (auch als Teil) zu sehen ist; der Server antwortet nicht im Takt der Oberfläche. */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 5_000) = waitUntil(timeoutMs) {
    Host.serve()
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Zwei Kontakte mit gemeinsamem Raum: die App ([me], Prefs vorher per [setup]) schaltet den Funk
 * ein, [peer] ist über einen rohen WebSocket im Raum; [got] sammelt, was der Stand-in ihm schickt.
 * Das Mikrofon liefert Stille, solange [voice] nicht gesetzt ist, sonst einen lauten Ton.
 */
class Duo(val compose: ComposeTestRule, setup: Prefs.() -> Unit = {}) {
    val me = TestEnv.user("Ida"); val peer = TestEnv.user("Otto")
    val room: String
    val got = CopyOnWriteArrayList<Any>()
    @Volatile var voice = false
    lateinit var ws: WebSocket
    lateinit var app: ActivityScenario<MainActivity>

    init {
        TestEnv.call(peer.token, "/api/contacts/request", JSONObject().put("id", me.id))
        room = TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", peer.id)).getString("room")
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            var t = 0
            override fun readInByteArray(a: ByteArray, off: Int, size: Int, b: Boolean): Int {
                for (i in off until off + size - 1 step 2) {
                    val s = if (voice) (8000 * sin(t++ * 0.2)).toInt() else 0
                    a[i] = s.toByte(); a[i + 1] = (s shr 8).toByte()
                }
                return size.also { Thread.sleep(20) }
            }
        })
        Prefs(ApplicationProvider.getApplicationContext()).setup()
        app = TestEnv.launch(me)
        compose.waitForText("Raum: Ida & Otto")
        compose.onNodeWithContentDescription("Sprechen").performClick()
        compose.waitForText("Später"); compose.onNodeWithText("Später").performClick()
        wait { AppState.talk.value.roomId == room }
        ws = OkHttpClient().newWebSocket(Request.Builder().url(TestEnv.url.replaceFirst("http", "ws") + "/api/ws")
            .header("x-account-token", peer.token).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { got += text }
            override fun onMessage(webSocket: WebSocket, bytes: ByteString) { got += bytes }
        })
        send("join", "room" to room)
        wait { AppState.talk.value.online.size == 2 }
    }

    /** Schickt [t] mit den Feldern [kv] als [peer]. */
    fun send(t: String, vararg kv: Pair<String, Any>) =
        ws.send(JSONObject().put("t", t).apply { kv.forEach { put(it.first, it.second) } }.toString())

    /** Hat [peer] eine Nachricht mit all diesen Teilen bekommen? */
    fun heard(vararg parts: String) = got.any { m -> parts.all { "$m".contains(it) } }

    fun wait(cond: () -> Boolean) = compose.waitUntil(5_000) { Host.serve(); cond() }
}
