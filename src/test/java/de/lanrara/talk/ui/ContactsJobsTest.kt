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

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "h1000dp") // alle Karten auf einen Blick
class ContactsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun open(me: TestEnv.User, tab: String = "Kontakte") {
        TestEnv.launch(me); compose.waitForText(tab); compose.onNodeWithText(tab).performClick()
    }
    private fun gone(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Per E-Mail suchen, anfragen, die Anfrage zurückziehen. */
    @Test fun searchRequestWithdraw() {
        val me = TestEnv.user("Ida"); val other = TestEnv.user("Otto")
        open(me)
        compose.onNodeWithText("E-Mail").performTextInput(other.email)
        compose.onNodeWithContentDescription("Suchen").performClick()
        compose.waitForText("Anfragen"); compose.onNodeWithText("Anfragen").performClick()
        compose.waitForText("Wartet auf Zustimmung")
        compose.onNodeWithText("Zurückziehen").performClick()
        gone("Wartet auf Zustimmung")
    }

    /** Eine Anfrage ablehnen, einen Kontakt nach Rückfrage entfernen. */
    @Test fun declineAndRemove() {
        val me = TestEnv.user("Ida"); val anna = TestEnv.user("Anna"); val otto = TestEnv.user("Otto")
        TestEnv.call(anna.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.call(otto.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", otto.id))
        open(me)
        compose.waitForText("Anfragen an dich")
        compose.onNodeWithContentDescription("Ablehnen").performClick()
        gone("Anfragen an dich")
        compose.onNodeWithContentDescription("Entfernen").performClick()
        compose.onNodeWithText("Otto entfernen?").assertExists()
        compose.onNodeWithText("Entfernen").performClick()
        compose.waitForText("Noch keine Kontakte.")
    }

    /** „Einschalten“ im Kontakte-Reiter macht auffindbar; der Schalter in den Einstellungen wieder nicht. */
    @Test fun discoverable() {
        val me = TestEnv.user("Ida")
        TestEnv.call(me.token, "/api/account/profile", JSONObject().put("discoverable", false))
        open(me)
        compose.waitForText("Du bist nicht auffindbar")
        compose.onNodeWithText("Einschalten").performClick()
        gone("Du bist nicht auffindbar")
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        compose.onNodeWithText("Kontakte").performClick()
        compose.waitForText("Du bist nicht auffindbar")
    }
}
