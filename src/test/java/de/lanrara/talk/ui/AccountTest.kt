/*
 * Runs the account lifecycle through the UI: change the password, log out, log in with the new
 * password, and delete the account. A direct API login then confirms that the deleted credentials
 * no longer work. The test first taps Sprechen and dismisses the prompt with Später, so
 * TalkService is running; logging out must stop it again. Host.serve is called inside the waits so
 * the host handles requests while the UI polls.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import de.lanrara.talk.TestEnv
import de.lanrara.talk.talk.TalkService
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches text together with a click action, so labels with the same text are skipped. It runs
     * the OnClick semantics action instead of a touch gesture.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** Passwort ändern, "Abmelden" (Funk aus), mit dem neuen Passwort anmelden, Konto löschen. */
    @Test fun changePasswordLogOutAndDelete() {
        val u = TestEnv.user("Ida")
        TestEnv.launch(u)
        compose.waitForText("Sprechen"); compose.onNodeWithContentDescription("Sprechen").performClick()
        compose.waitForText("Später"); tap("Später")
        // The service instance appears only after the host has served the connection, hence
        // Host.serve inside the wait.
        compose.waitUntil(5_000) { Host.serve(); TalkService.instance != null }
        tap("Einstellungen"); tap("Passwort ändern")
        // geheim1 is the password these tests use for accounts made by TestEnv.user.
        type("Altes Passwort", "geheim1"); type("Neues Passwort", "neu1234"); tap("Speichern")
        compose.waitForText("Passwort geändert")
        tap("Abmelden")
        // Logging out must stop the service; instance returning to null shows it did.
        compose.waitUntil(5_000) { Host.serve(); TalkService.instance == null }
        compose.waitForText("Passwort vergessen")
        type("Passwort", "neu1234"); tap("Anmelden")
        compose.waitForText("Einstellungen"); tap("Einstellungen"); tap("Konto löschen")
        type("Passwort zur Bestätigung", "neu1234"); tap("Löschen")
        compose.waitForText("Konto anlegen")
        val login = JSONObject().put("email", u.email).put("password", "neu1234")
        // Login with the new password must fail with bad_login, since the account is gone.
        assertEquals("bad_login", TestEnv.call(null, "/api/account/login", login).optString("error"))
    }
}
