/*
 * Tests contact management through the contacts tab. It covers searching by email and withdrawing
 * the request, declining an incoming request and removing an accepted contact, and switching
 * discoverability from both screens. Each test sets up its users and their relations through
 * TestEnv.call before open() launches the app and switches to Kontakte. gone polls for up to 5 s
 * until no node contains the text. The h1000dp qualifier gives a tall screen.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "h1000dp")
class ContactsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance per test, so each test gets its own user.
     */
    private val me = TestEnv.user("Ida")

    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    private fun open() { TestEnv.launch(me); compose.waitForText("Kontakte"); tap("Kontakte") }
    /**
     * substring = true, so any node that merely contains the text still counts as present.
     */
    private fun gone(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    @Test fun searchRequestWithdraw() {
        val otto = TestEnv.user("Otto"); open()
        compose.onNodeWithText("E-Mail").performTextInput(otto.email)
        compose.onNodeWithContentDescription("Suchen").performClick()
        compose.waitForText("Anfragen"); tap("Anfragen")
        compose.waitForText("Wartet auf Zustimmung"); tap("Zurückziehen")
        gone("Wartet auf Zustimmung")
    }

    /** Annas Anfrage ablehnen, Kontakt Otto nach Rückfrage entfernen. */
    @Test fun declineAndRemove() {
        val anna = TestEnv.user("Anna"); val otto = TestEnv.user("Otto")
        // Both users send a request, but only the second one is accepted: one incoming request
        // remains and one contact exists.
        for (u in listOf(anna, otto)) TestEnv.call(u.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", otto.id))
        open()
        compose.waitForText("Anfragen an dich")
        // onNodeWithContentDescription fails unless exactly one Ablehnen node exists, which the
        // single pending request ensures.
        compose.onNodeWithContentDescription("Ablehnen").performClick()
        gone("Anfragen an dich")
        compose.onNodeWithContentDescription("Entfernen").performClick()
        // Removing asks first; tapping the text Entfernen in the dialog confirms.
        compose.onNodeWithText("Otto entfernen?").assertExists()
        tap("Entfernen")
        compose.waitForText("Noch keine Kontakte.")
    }

    /** „Einschalten“ unter Kontakte macht auffindbar, der Schalter in den Einstellungen nicht mehr. */
    @Test fun discoverable() {
        // Starts the user as not discoverable, so the contacts screen shows the hint.
        TestEnv.call(me.token, "/api/account/profile", JSONObject().put("discoverable", false))
        open()
        compose.waitForText("Du bist nicht auffindbar"); tap("Einschalten")
        gone("Du bist nicht auffindbar")
        tap("Einstellungen")
        // After Einschalten, the first toggle in the settings must be on. Clicking it switches
        // discoverability off, which Kontakte must show again.
        compose.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        tap("Kontakte")
        compose.waitForText("Du bist nicht auffindbar")
    }
}
