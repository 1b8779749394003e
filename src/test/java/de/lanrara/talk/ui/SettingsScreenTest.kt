/*
 * Runs two Compose UI tests of the settings screen under Robolectric, each for a freshly launched
 * user. The first renames the user and checks that the new name is shown once the text field has
 * closed. The second starts TalkService, opens "Taste anlernen" and cancels it. The After hook
 * stops TalkService and calls Host.serve, so that the stop is delivered and the service controller
 * Host holds is destroyed before the next test.
 */
package de.lanrara.talk.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService
import de.lanrara.talk.waitForText
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches only a node that has both the text and a click action, so a plain label with the
     * same text is not hit. onNode fails if more than one node matches.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    @After fun off() { TalkService.stop(getApplicationContext()); Host.serve() }

    @Test fun changeName() {
        TestEnv.launch(TestEnv.user("Ida"))
        compose.waitForText("Einstellungen"); tap("Einstellungen")
        tap("Name ändern")
        compose.onNode(hasSetTextAction()).performTextReplacement("Ida Neu")
        tap("Speichern")
        // Each poll calls Host.serve, which idles the main looper and delivers pending service
        // starts and stops. The edit is counted as closed once no node accepts text input; after 5
        // s, waitUntil throws.
        compose.waitUntil(5_000) { Host.serve(); compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ida Neu").assertExists()
    }

    /** "Abbrechen" schließt das Anlernen, ohne dass eine Taste kam. */
    @Test fun cancelLearningAKey() {
        TestEnv.launch(TestEnv.user("Ida"))
        compose.waitForText("Sprechen"); compose.onNodeWithContentDescription("Sprechen").performClick()
        compose.waitForText("Später"); tap("Später")
        // Polls until Host.serve has turned the recorded TalkService start into a created service
        // and TalkService.instance is set.
        compose.waitUntil(5_000) { Host.serve(); TalkService.instance != null }
        tap("Einstellungen")
        // The entry is scrolled into view before the click.
        compose.onNode(hasText("Taste anlernen") and hasClickAction()).performScrollTo().performClick()
        compose.waitForText("Drücke jetzt die Taste")
        tap("Abbrechen")
        compose.onNodeWithText("Drücke jetzt die Taste", substring = true).assertDoesNotExist()
        // Cancelling must also reset the shared learnKey flag, not only close the prompt.
        assertFalse(AppState.learnKey.value)
    }
}
