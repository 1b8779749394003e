/*
 * Checks the update offer against the test server's update field. The offer is shown at start,
 * "Später" stores the skip in prefs, a manual check shows the skipped version again, and
 * "Herunterladen" opens a VIEW intent. With 18 offered, the app reports that it is up to date. The
 * After hook clears the offer again.
 */
package de.lanrara.talk.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.host.Host
import stub.server.Update

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    @After fun noUpdate() { TestEnv.server.update = null }

    /**
     * Version 19 wird beim Start angeboten; "Später" blendet sie beim nächsten Start aus, "Nach Updates
     * suchen" zeigt sie wieder, "Herunterladen" öffnet den Link. Mit 18 angeboten: die neueste Version.
     */
    @Test fun offerSkipAndDownload() {
        TestEnv.server.update = Update(19, "0.19")
        val me = TestEnv.user("Ida")
        val first = TestEnv.launch(me)
        compose.waitForText("Neue Version 0.19"); tap("Später")
        // The skip is stored as the version code, 19, not as the name "0.19".
        assertEquals(19, AppState.prefs.updateSkipped)
        // The first scenario is closed so that the second launch is a fresh start that runs the
        // start check again.
        first.close()
        TestEnv.launch(me)
        // Die Prüfung beim Start läuft im Hintergrund: 2 s lang darf kein Angebot kommen.
        assertTrue(runCatching { compose.waitUntil(2_000) { Host.serve(); AppState.updateOffer.value != null } }.isFailure)
        tap("Einstellungen"); tap("Nach Updates suchen")
        compose.waitForText("Neue Version 0.19"); tap("Herunterladen")
        val view = shadowOf(getApplicationContext<Application>()).nextStartedActivity
        // Comparing pairs checks action and address in one assertion. The address is the server
        // base plus Update's default path "/talk.apk".
        assertEquals(Intent.ACTION_VIEW to TestEnv.url + "/talk.apk", view.action to view.dataString)
        // The server's offer changes mid-test; the next manual check reads the new value.
        TestEnv.server.update = Update(18, "0.18")
        tap("Nach Updates suchen")
        compose.waitForText("Du hast die neueste Version")
    }
}
