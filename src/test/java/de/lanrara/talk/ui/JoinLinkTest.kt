/*
 * Tests opening an invitation link before and after login. link() creates a room as another user
 * through the API, asks for a link token with minutes set to 60, and builds the URL from
 * TestEnv.url, /j/ and the token. joined() waits for both the join confirmation and the room title
 * on the talk tab.
 */
package de.lanrara.talk.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JoinLinkTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Ein Einladungslink in Ottos Raum „Baustelle“. */
    private fun link(): Uri {
        val otto = TestEnv.user("Otto")
        // The creation call returns the new room's id under room, which the link request needs in
        // its path.
        val room = TestEnv.call(otto.token, "/api/rooms", JSONObject().put("name", "Baustelle")).getString("room")
        val token = TestEnv.call(otto.token, "/api/rooms/$room/link", JSONObject().put("minutes", 60)).getString("token")
        return Uri.parse("${TestEnv.url}/j/$token")
    }

    private fun joined() {
        compose.waitForText("Du bist jetzt im Raum „Baustelle“")
        compose.waitForText("Raum: Baustelle")
    }

    /** Vor der Anmeldung geöffnet: Hinweis, nach der Anmeldung im Raum. */
    @Test fun beforeLogin() {
        val me = TestEnv.user("Ida")
        // Launching with only a link and no user starts logged out.
        TestEnv.launch(link = link())
        compose.waitForText("Du wurdest in einen Funkraum eingeladen")
        // The scroll brings the login form's buttons into view. hasClickAction tells the Anmelden
        // button apart from text with the same label.
        val tap = { t: String -> compose.onNode(hasText(t) and hasClickAction()).performScrollTo().performClick() }
        tap("Anmelden")
        compose.onNodeWithText("E-Mail").performTextInput(me.email)
        compose.onNodeWithText("Passwort").performTextInput("geheim1")
        // The second tap submits the form; the link must still be applied after login.
        tap("Anmelden")
        joined()
    }

    /** Angemeldet geöffnet, während „Räume“ zu sehen ist: im Raum, der Funk-Reiter öffnet sich. */
    @Test fun afterLogin() {
        val uri = link(); val app = TestEnv.launch(TestEnv.user("Ida"))
        compose.waitForText("Räume"); compose.onNodeWithText("Räume").performClick()
        compose.waitForText("Noch keine")
        // Delivers the VIEW intent to the running activity, as when a link is opened while the app
        // is already up.
        app.onActivity { getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, uri)) }
        joined()
    }
}
