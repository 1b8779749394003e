/*
 * Tests the Räume tab: creating a room with an invitation, and accepting an invitation made
 * through the API. friends() makes two users contacts first, so that one can be invited by the
 * other. Each test launches the app as the first user and opens Räume, then waits for the
 * invitation text to appear or disappear.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RoomsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Ida und Otto als Kontakte. */
    private fun friends(): Pair<TestEnv.User, TestEnv.User> {
        val me = TestEnv.user("Ida"); val other = TestEnv.user("Otto")
        TestEnv.call(other.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", other.id))
        return me to other
    }

    private fun openRooms() {
        compose.waitForText("Räume"); compose.onNodeWithText("Räume").performClick()
    }

    @Test fun createRoomWithInvitation() {
        val (me, _) = friends()
        TestEnv.launch(me); openRooms()
        compose.onNodeWithContentDescription("Neuer Raum").performClick()
        compose.onNodeWithText("Name des Raums").performTextInput("Baustelle")
        // The contact list in the dialog shows the only contact, so exactly one toggleable node
        // exists.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Anlegen").performClick()
        compose.waitForText("Otto · eingeladen")
        compose.onNodeWithText("Baustelle").assertExists()
    }

    @Test fun acceptInvitation() {
        val (me, other) = friends()
        // The room is created by the other user with the app user's id in invite, so it arrives as
        // an invitation.
        TestEnv.call(other.token, "/api/rooms", JSONObject().put("name", "Baustelle").put("invite", JSONArray().put(me.id)))
        TestEnv.launch(me); openRooms()
        compose.waitForText("Otto lädt dich ein")
        compose.onNodeWithContentDescription("Annehmen").performClick()
        // Accepting must remove the invitation text while the room stays listed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("lädt dich ein", substring = true).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Baustelle").assertExists()
    }
}
