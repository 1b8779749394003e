/*
 * Tests the talk button and switching the radio off, using two accounts that Duo sets up with a
 * shared room. The talk helper waits until the other side has heard a talk message that names
 * Ida's id, or the empty list for null. The After hook stops TalkService and calls Host.serve, so
 * the stop is delivered before the next test.
 */
package de.lanrara.talk.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.Duo
import de.lanrara.talk.talk.TalkService
import okio.ByteString
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class TalkScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A getter, so every use looks the node up again in the current tree.
     */
    private val button get() = compose.onNodeWithContentDescription("Sprechen")

    /** Zwei Kontakte mit gemeinsamem Raum; die App schaltet als erster den Funk ein, der andere hört mit. */
    private fun on(hold: Boolean) = Duo(compose) { holdToTalk = hold }

    /** Der andere hört Ida sprechen, mit null: niemanden mehr. */
    private fun Duo.talk(id: String?) = wait { heard("\"t\":\"talk\"", id ?: "[]") }

    @After fun off() { TalkService.stop(getApplicationContext()); Host.serve() }

    @Test fun switchingOnJoinsTheSelectedRoom() {
        on(hold = true)
        val nm = getApplicationContext<Context>().getSystemService(NotificationManager::class.java)
        // The notification is found by its title among all posted ones, so other notifications do
        // not affect the check.
        assertTrue(shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TITLE) == "Funk aktiv" })
    }

    @Test fun holdSendsWhilePressed() {
        val d = on(hold = true)
        // Only down is sent, so the press stays held through the waits that follow.
        button.performTouchInput { down(center) }
        // The talk message alone is not enough: the other side must also receive at least one
        // binary frame, which shows that audio is flowing.
        d.talk(d.me.id); d.wait { d.got.any { it is ByteString } }
        button.performTouchInput { up() }
        // After up, the other side must see the speaker list become empty.
        d.talk(null)
    }

    @Test fun toggleStartsAndEndsByTaps() {
        val d = on(hold = false)
        button.performClick(); d.talk(d.me.id)
        button.performClick(); d.talk(null)
    }

    @Test fun switchingOffStopsTheService() {
        val d = on(hold = true)
        compose.onNodeWithContentDescription("Funk ausschalten").performClick()
        // Switching off asks for confirmation, which must be accepted before the service stops.
        compose.onNodeWithText("Ausschalten").performClick()
        d.wait { TalkService.instance == null }
    }
}
