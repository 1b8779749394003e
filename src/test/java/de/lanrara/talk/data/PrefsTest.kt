/*
 * Stores a room, the pause flag, a learned key and the talk prefs, then reinitializes AppState
 * from storage and checks that each value came back.
 */
package de.lanrara.talk.data

import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import de.lanrara.talk.audio.Volume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private fun restart() {
        // Clearing the private prefs field by reflection makes init read the stored preferences
        // anew, as after an app restart.
        AppState::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(AppState, null)
        AppState.init(ApplicationProvider.getApplicationContext())
    }

    @Test fun settingsSurviveARestart() {
        restart()
        AppState.selectRoom("r1"); AppState.setPaused(true); AppState.learned(KeyEvent.KEYCODE_HEADSETHOOK)
        // dauerfunk is set before the other two modes here, yet the last assertion expects both of
        // them cleared after the restart.
        AppState.prefs.apply { micGain = 80; dauerfunk = true; handsFree = true; holdToTalk = true; output = "speaker" }
        restart()
        assertEquals("r1", AppState.selectedRoom.value)
        assertEquals(true, AppState.paused.value)
        assertEquals(setOf(KeyEvent.KEYCODE_HEADSETHOOK), AppState.pttKeys.value)
        // micGain 80 must come back as a Volume.mic of 0.8, so init itself applies the stored
        // gain.
        assertEquals(0.8f, Volume.mic)
        assertEquals("speaker", AppState.prefs.output)
        // Dauerfunk schließt die beiden anderen Arten aus.
        assertFalse(AppState.prefs.handsFree || AppState.prefs.holdToTalk)
    }
}
