/*
 * Tests that audio and display settings reach AppState.prefs and that settings buttons open
 * Android system pages. Sliders are addressed by index among all nodes with a SetProgress action
 * on the current screen. The indices therefore start again at 0 after switching tabs. Intents
 * started by the app are read back in order from the Robolectric application shadow. The @After
 * hook stops TalkService and serves the host once.
 */
package de.lanrara.talk.ui

import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import de.lanrara.talk.TestEnv
import de.lanrara.talk.audio.Volume
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService
import de.lanrara.talk.waitForText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class SettingsOptionsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = getApplicationContext<Application>()

    private fun tap(text: String) = compose.onNode(hasText(text) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Index i follows the slider order in the semantics tree. The value goes through the action's
     * lambda rather than a drag.
     */
    private fun slide(i: Int, v: Float) = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[i]
        .performSemanticsAction(SemanticsActions.SetProgress) { it(v) }

    @After fun off() { TalkService.stop(app); Host.serve() }

    /** Ausgabe, Mikrofon, Empfang (Funk-Reiter); Signaltöne, Haltezeit, Knopfgröße (Einstellungen). */
    @Test fun audioSettingsAreSaved() {
        // The built-in speaker is the only communication device the shadow reports, so the output
        // menu has a speaker choice.
        shadowOf(app.getSystemService(AudioManager::class.java)).setAvailableCommunicationDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        TestEnv.launch(TestEnv.user("Ida"))
        compose.waitForText("Ausgabe"); tap("Ausgabe"); tap("Handy-Lautsprecher")
        // On the talk tab, slider 0 is the mic gain and slider 1 the receive gain, as the
        // assertion order below shows.
        slide(0, 150f); slide(1, 80f)
        tap("Einstellungen")
        // The second toggleable in the settings is the one that ends up as beeps = false.
        compose.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        // In the settings, slider 0 is the hold time and slider 1 the button size.
        slide(0, 20f); slide(1, 90f)
        with(AppState.prefs) {
            // Checks, in order, the output choice, both gains, the beep switch, the hold time and
            // the button size.
            assertEquals(listOf("speaker", 150, 80, false, 20, 90), listOf(output, micGain, rxGain, beeps, lineHoldSec, overlaySize))
        }
        // A mic gain of 150 becomes a factor of 1.5.
        assertEquals(1.5f, Volume.mic)
    }

    /** Akku-Hinweis beim Einschalten und Knöpfe in den Einstellungen öffnen Systemseiten. */
    @Test fun shortcutsOpenSystemSettings() {
        TestEnv.launch(TestEnv.user("Ida"))
        compose.waitForText("Sprechen"); compose.onNodeWithContentDescription("Sprechen").performClick()
        compose.waitForText("Akku-Einschränkung"); tap("Einstellen")
        // nextStartedActivity pops the oldest recorded started intent, so the list keeps the order
        // in which pages were opened.
        val opened = mutableListOf(shadowOf(app).nextStartedActivity.action)
        tap("Einstellungen")
        for (b in listOf("Über anderen Apps erlauben", "Akku-Einschränkung aufheben", "App-Informationen (z. B. Autostart)")) {
            tap(b); opened += shadowOf(app).nextStartedActivity.action
        }
        // The battery action appears twice: once from the prompt shown when starting to talk and
        // once from its own settings button.
        assertEquals(listOf(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS), opened)
    }
}
