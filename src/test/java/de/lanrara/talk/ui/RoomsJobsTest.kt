/*
 * Tests the room actions on the Räume tab: inviting, renaming, declining, leaving, deleting,
 * selecting, and switching a room active or inactive. The init block makes the two users contacts
 * before each test. Tests create their rooms through the API and then call launch(). launch()
 * waits for a room named Baustelle, so that room must exist first. icon() scopes a button to the
 * row of one room, and gone() waits for up to 5 s until a text has disappeared.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService
import de.lanrara.talk.waitForText
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.host.Host

/** Ida (die App) und Otto sind Kontakte, mit ihrem Raum „Ida & Otto“ (Ida hat ihn). */
@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "h1000dp")
class RoomsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val me = TestEnv.user("Ida"); private val otto = TestEnv.user("Otto")
    /**
     * Runs once per test instance, since JUnit builds a new instance for every test.
     */
    init {
        TestEnv.call(otto.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", otto.id))
    }

    @After fun off() { TalkService.stop(getApplicationContext()); Host.serve() }

    /**
     * invite carries user ids. The call returns the new room's id under room.
     */
    private fun room(owner: TestEnv.User, name: String, vararg invite: String) = TestEnv.call(owner.token,
        "/api/rooms", JSONObject().put("name", name).put("invite", JSONArray(invite))).getString("room")
    private fun launch() { TestEnv.launch(me); compose.waitForText("Räume"); tap("Räume"); compose.waitForText("Baustelle") }
    private fun tap(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Matches a node by content description only if one of its ancestors shows the room name,
     * which picks one room's button among identical ones.
     */
    private fun icon(room: String, icon: String) = hasContentDescription(icon) and hasAnyAncestor(hasText(room))
    private fun tap(room: String, icon: String) = compose.onNode(icon(room, icon)).performClick()
    /**
     * Unlike gone() in ContactsJobsTest, the match is exact, not by substring.
     */
    private fun gone(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    @Test fun inviteAndRename() {
        room(me, "Baustelle"); launch()
        tap("Baustelle", "Kontakt einladen")
        // The only toggleable in the invite dialog is the one contact.
        compose.onNode(isToggleable()).performClick(); tap("Einladen")
        compose.waitForText("Otto · eingeladen")
        tap("Baustelle", "Umbenennen")
        compose.onNode(hasSetTextAction()).performTextReplacement("Werkhalle")
        tap("Speichern")
        // Waits until exactly one rename button sits under a node showing the new name.
        compose.waitUntil(5_000) { compose.onAllNodes(icon("Werkhalle", "Umbenennen")).fetchSemanticsNodes().size == 1 }
    }

    /** Einladung ablehnen, Ottos Raum verlassen (löschen kann ihn nur Otto), den eigenen für alle löschen. */
    @Test @Config(qualifiers = "w400dp-h1000dp") fun declineLeaveDelete() { // alle sechs Knöpfe im Bild
        // The other user creates two rooms inviting the app user; only the first is accepted, so
        // Lager remains an open invitation to decline.
        val r = room(otto, "Baustelle", me.id); room(otto, "Lager", me.id)
        TestEnv.call(me.token, "/api/rooms/$r/accept", JSONObject())
        launch()
        compose.onNodeWithContentDescription("Ablehnen").performClick()
        gone("Lager")
        // As a plain member of that room, the app user has no delete button there.
        compose.onNode(icon("Baustelle", "Raum löschen")).assertDoesNotExist()
        tap("Baustelle", "Raum verlassen"); tap("Ja")
        gone("Baustelle")
        // The shared contact room created in init is the one the app user owns, so it offers Raum
        // löschen.
        tap("Ida & Otto", "Raum löschen"); tap("Ja")
        compose.waitForText("Noch keine Räume")
    }

    /** Antippen wählt den Raum; ▶ wählt und schaltet den Funk ein, ■ schaltet inaktiv. */
    @Test fun selectActivateDeactivate() {
        room(me, "Baustelle"); launch()
        tap("Baustelle")
        compose.waitForText("Raum: Baustelle")
        tap("Räume")
        tap("Ida & Otto", "Aktiv schalten")
        // Host.serve lets activation finish. The text match is exact, so inaktiv does not count
        // toward the single aktiv node.
        compose.waitUntil(5_000) { Host.serve(); compose.onAllNodesWithText("aktiv").fetchSemanticsNodes().size == 1 }
        tap("Ida & Otto", "Inaktiv schalten")
        // Deactivating must leave AppState.paused true.
        compose.waitUntil(5_000) { AppState.paused.value }
    }
}
