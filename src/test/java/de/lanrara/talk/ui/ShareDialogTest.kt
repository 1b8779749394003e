/*
 * Checks the room share dialog end to end. A room is created over the API before launch. The
 * dialog is then opened from the rooms tab, and a one-hour, multi-use link is made. Finally, the
 * intent started by "Link teilen" is read back to find the link in its text.
 */
package de.lanrara.talk.ui

import android.content.Intent
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.lanrara.talk.TestEnv
import de.lanrara.talk.waitForText
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareDialogTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Link mit Gültigkeit und „Mehrfach nutzbar“, QR-Code, dann das Teilen-Menü mit dem Link. */
    @Test fun shareRoomLink() {
        val me = TestEnv.user("Ida")
        // The room is created directly on the server before launch, so it is already in the list
        // when the rooms tab loads.
        TestEnv.call(me.token, "/api/rooms", JSONObject().put("name", "Baustelle"))
        val app = TestEnv.launch(me)
        compose.waitForText("Räume"); compose.onNodeWithText("Räume").performClick()
        compose.waitForText("Baustelle")
        compose.onNodeWithContentDescription("Einladungslink / QR-Code").performClick()
        compose.onNodeWithText("1 Std").performClick()
        // This assumes the multi-use switch is the only toggleable node on screen; onNode fails if
        // several match.
        compose.onNode(isToggleable()).performClick()
        compose.onNodeWithText("Link erzeugen").performClick()
        compose.waitForText("mehrfach nutzbar")
        compose.onNodeWithContentDescription("QR-Code").assertExists()
        compose.onNodeWithText("Link teilen").performClick()
        app.onActivity { a ->
            val send = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
            // The link token after /j/ must be 20 to 40 URL-safe characters. The whole text is
            // passed as the assertion message, so a failure shows it.
            assertTrue(text, Regex("${TestEnv.url}/j/[A-Za-z0-9_-]{20,40}").containsMatchIn(text))
        }
    }
}
