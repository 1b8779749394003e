/*
 * Has another user request contact through the API, then lets the app user accept it in the
 * contacts tab. The accepted request must lead to the shared room being shown under a title that
 * joins both names.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContactsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Eine angenommene Anfrage öffnet den gemeinsamen Raum im Funk-Reiter. */
    @Test fun acceptOpensTheSharedRoom() {
        val me = TestEnv.user("Ida"); val other = TestEnv.user("Otto")
        // The request goes to the app user's id, so it shows up as an incoming request after
        // launch.
        TestEnv.call(other.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.launch(me)
        compose.waitForText("Kontakte"); compose.onNodeWithText("Kontakte").performClick()
        compose.waitForText("Anfragen an dich")
        compose.onNodeWithContentDescription("Annehmen").performClick()
        compose.waitForText("Raum: Ida & Otto")
    }
}
