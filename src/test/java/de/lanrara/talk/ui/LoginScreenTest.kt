/*
 * Tests login and registration that need an emailed code. The first test registers through the API
 * without verifying, sees the login refused, verifies through the API and logs in again. The
 * second registers through the form and enters the code taken from TestEnv.server. Reaching
 * Einstellungen marks a successful login in both tests.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Scrolls first, since the buttons may lie below the visible part of the form.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performScrollTo().performClick()
    private fun type(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    /** Anmelden mit unbestätigter Adresse führt zum Code; nach der Bestätigung klappt die Anmeldung. */
    @Test fun logInAfterConfirmingTheAddress() {
        val email = "lea@test.example"
        // Registered but unverified, so the first login must be refused with the confirm hint.
        TestEnv.call(null, "/api/account/register", JSONObject().put("email", email).put("password", "geheim1")
            .put("name", "Lea").put("terms", true))
        TestEnv.launch()
        tap("Anmelden")
        type("E-Mail", email); type("Passwort", "geheim1")
        tap("Anmelden")
        compose.waitForText("Bitte bestätige zuerst deine Adresse")
        // Verifies directly against the API with the server's code, bypassing the UI.
        TestEnv.call(null, "/api/account/verify", JSONObject().put("email", email).put("code", TestEnv.server.code(email)))
        tap("Anmelden") // zurück zur Anmeldung, Adresse und Passwort bleiben stehen
        // Submits again with the kept address and password.
        tap("Anmelden")
        compose.waitForText("Einstellungen")
    }

    @Test fun registerWithCode() {
        val email = "max@test.example"
        TestEnv.launch()
        type("Name", "Max"); type("E-Mail", email); type("Passwort (mind. 6 Zeichen)", "geheim1")
        // onNode requires exactly one toggleable node on the form; it is switched on before
        // creating the account.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Konto anlegen")
        compose.waitForText("Code aus der Mail eingeben")
        type("Code", TestEnv.server.code(email)!!)
        tap("Bestätigen")
        compose.waitForText("Einstellungen")
    }
}
