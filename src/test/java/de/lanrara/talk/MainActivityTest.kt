/*
 * Launches the app through TestEnv and checks the first screen: logged out it shows the login
 * texts, logged in the four tabs.
 */
package de.lanrara.talk

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun loggedOutShowsLogin() {
        TestEnv.launch()
        compose.waitForText("Konto anlegen")
        compose.onNodeWithText("Anmelden").assertExists()
    }

    @Test fun loggedInShowsTabsWithBadges() {
        val me = TestEnv.user("Ida")
        val other = TestEnv.user("Otto")
        // The second user sends a contact request before launch, so a count of 1 is expected to
        // appear.
        TestEnv.call(other.token, "/api/contacts/request", org.json.JSONObject().put("id", me.id))
        TestEnv.launch(me)
        for (tab in listOf("Funk", "Räume", "Kontakte", "Einstellungen")) compose.waitForText(tab)
        compose.waitForText("1")
    }
}
