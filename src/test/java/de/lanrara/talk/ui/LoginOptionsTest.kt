/*
 * Tests the login screen's options. The first test starts with the server preference pointing
 * where no server answers, expects the connection error, sets the real server from the login
 * screen and checks that settings show it after login. The second requests a reset code, reads it
 * from TestEnv.server and sets a new password. Both drive controls through OnClick semantics, and
 * type replaces field contents rather than appending.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginOptionsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * performTextReplacement overwrites whatever the field holds, so prefilled values do not mix
     * with the typed text.
     */
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextReplacement(text)

    /** Die App zeigt auf einen toten Server; auf der Anmeldeseite umgestellt, klappt die Anmeldung. */
    @Test fun serverSetOnTheLoginScreen() {
        val u = TestEnv.user("Ida")
        TestEnv.launch()
        // Set after launch, so the login request goes to a server that does not answer.
        AppState.prefs.server = "http://127.0.0.1:9"
        tap("Anmelden"); type("E-Mail", u.email); type("Passwort", "geheim1"); tap("Anmelden")
        compose.waitForText("Keine Verbindung zum Server")
        // substring = true, because the button label also contains the current server.
        compose.onNode(hasText("Server: ", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        type("Server", TestEnv.url); tap("Speichern")
        tap("Anmelden")
        compose.waitForText("Einstellungen"); tap("Einstellungen")
        // The settings must list the server entered on the login screen, so the value was saved.
        compose.onNodeWithText("Server: " + TestEnv.url).assertExists()
    }

    @Test fun forgotPasswordSetsANewOne() {
        val u = TestEnv.user("Ida")
        TestEnv.launch()
        tap("Anmelden"); tap("Passwort vergessen")
        type("E-Mail", u.email); tap("Code anfordern")
        compose.waitForText("Neues Passwort festlegen")
        // code() returns the code the server mailed; !! fails the test if none was sent. The new
        // password has six characters, the minimum the label names.
        type("Code", TestEnv.server.code(u.email)!!); type("Neues Passwort (mind. 6 Zeichen)", "neu123")
        tap("Passwort speichern")
        compose.waitForText("Einstellungen")
    }
}
