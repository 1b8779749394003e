/*
 * Follows each outgoing link from the support dialog and the settings screen, and compares the
 * opened addresses, in tap order, with one expected list.
 */
package de.lanrara.talk.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Invokes the semantics OnClick action directly instead of sending a touch gesture.
     */
    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)

    /** Herz: PayPal-Link und App teilen; in den Einstellungen Datenschutz, Nutzungsbedingungen, Impressum. */
    @Test fun supportShareAndLinks() {
        TestEnv.launch(TestEnv.user("Ida"))
        // The shadow records started activities. Each nextStartedActivity call takes the oldest
        // one not yet read, so every tap is followed by exactly one read.
        val app = shadowOf(getApplicationContext<Application>())
        val opened = mutableListOf<String?>()
        compose.waitForText("Einstellungen")
        compose.onNodeWithContentDescription("Talk unterstützen").performClick()
        tap("Mit PayPal unterstützen"); opened += app.nextStartedActivity.dataString
        compose.onNodeWithContentDescription("Talk unterstützen").performClick()
        tap("Talk mit Freunden teilen")
        opened += app.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!.substringAfter(": ")
        tap("Einstellungen")
        // Each page is read right after its own tap, so the order of opened follows this list.
        for (link in listOf("Datenschutz", "Nutzungsbedingungen", "Impressum")) { tap(link); opened += app.nextStartedActivity.dataString }
        val u = TestEnv.url
        // The imprint is a fixed address not under TestEnv.url, while privacy and terms are
        // expected under the test server's base url.
        assertEquals(listOf(DONATE_URL, "$u/app/lanrara-talk.apk", "$u/datenschutz.html", "$u/nutzungsbedingungen.html",
            "https://nordfunk.example/impressum.html"), opened)
    }
}
