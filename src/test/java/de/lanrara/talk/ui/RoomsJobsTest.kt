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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stub.host.Host

/** Ida und Otto sind Kontakte (mit ihrem Raum „Ida & Otto“); die App läuft als Ida. */
@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h1000dp") // alle Karten und Knöpfe auf einen Blick
class RoomsJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val me = TestEnv.user("Ida"); private val otto = TestEnv.user("Otto")
    init {
        TestEnv.call(otto.token, "/api/contacts/request", JSONObject().put("id", me.id))
        TestEnv.call(me.token, "/api/contacts/accept", JSONObject().put("id", otto.id))
    }

    @After fun off() { TalkService.stop(getApplicationContext()); Host.serve() }

    private fun room(owner: TestEnv.User, name: String, vararg invite: String) = TestEnv.call(owner.token,
        "/api/rooms", JSONObject().put("name", name).put("invite", JSONArray(invite))).getString("room")
    private fun launch() {
        TestEnv.launch(me); compose.waitForText("Räume"); compose.onNodeWithText("Räume").performClick()
        compose.waitForText("Baustelle")
    }
    private fun icon(room: String, icon: String) = hasContentDescription(icon) and hasAnyAncestor(hasText(room))
    private fun tap(room: String, icon: String) = compose.onNode(icon(room, icon)).performClick()
    private fun gone(text: String) = compose.waitUntil(5_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty()
    }

    /** Im eigenen Raum: Kontakt einladen, umbenennen, für alle löschen. */
    @Test fun inviteRenameDelete() {
        room(me, "Baustelle"); launch()
        tap("Baustelle", "Kontakt einladen")
        compose.onNode(isToggleable()).performClick(); compose.onNodeWithText("Einladen").performClick()
        compose.waitForText("Otto · eingeladen")
        tap("Baustelle", "Umbenennen")
        compose.onNode(hasSetTextAction()).performTextReplacement("Werkhalle")
        compose.onNodeWithText("Speichern").performClick()
        compose.waitUntil(5_000) { compose.onAllNodes(icon("Werkhalle", "Raum löschen")).fetchSemanticsNodes().size == 1 }
        tap("Werkhalle", "Raum löschen"); compose.onNodeWithText("Ja").performClick()
        gone("Werkhalle")
    }

    /** Eine Einladung ablehnen; Ottos Raum verlassen (löschen kann ihn nur Otto). */
    @Test fun declineAndLeave() {
        val r = room(otto, "Baustelle", me.id); room(otto, "Lager", me.id)
        TestEnv.call(me.token, "/api/rooms/$r/accept", JSONObject())
        launch()
        compose.onNodeWithContentDescription("Ablehnen").performClick()
        gone("Lager")
        compose.onNode(icon("Baustelle", "Raum löschen")).assertDoesNotExist()
        tap("Baustelle", "Raum verlassen"); compose.onNodeWithText("Ja").performClick()
        gone("Baustelle")
    }

    /** Karte antippen wählt den Raum; ▶ schaltet den Funk ein, ■ schaltet inaktiv. */
    @Test fun selectActivateDeactivate() {
        val r = room(me, "Baustelle"); launch()
        compose.onNodeWithText("Baustelle").performClick()
        compose.waitForText("Raum: Baustelle")
        assertEquals(r, AppState.selectedRoom.value)
        compose.onNodeWithText("Räume").performClick()
        tap("Ida & Otto", "Aktiv schalten")
        compose.waitUntil(5_000) { Host.serve(); compose.onAllNodesWithText("aktiv").fetchSemanticsNodes().size == 1 }
        assertNotEquals(r, AppState.selectedRoom.value); assertNotNull(TalkService.instance)
        tap("Ida & Otto", "Inaktiv schalten")
        compose.waitUntil(5_000) { AppState.paused.value }
    }
}
