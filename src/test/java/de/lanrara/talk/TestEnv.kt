package de.lanrara.talk

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Prefs
import de.lanrara.talk.data.TalkUi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.coroutines.Job
import org.json.JSONObject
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
        AppState::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AppState, null)
        AppState.me.value = null; AppState.contacts.value = emptyList(); AppState.rooms.value = emptyList()
        AppState.talk.value = TalkUi(); AppState.notice.value = null
        AppState.pendingJoin.value = null; AppState.updateOffer.value = null; AppState.learnKey.value = false
        Prefs(ApplicationProvider.getApplicationContext()).apply {
            server = url; token = user?.token; lastEmail = user?.email ?: ""
        }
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
