/*
 * Checks that the talk service, started while the activity is in the background and overlays are
 * allowed, adds exactly one overlay window. It also checks that a change to the audio level alone
 * does not post the notification again. The test starts the service, moves the activity scenario
 * to CREATED, then polls until AppState.talk reports ONLINE. It counts overlay windows through the
 * Robolectric window-manager shadow and compares notification id 1 by identity before and after
 * the level update.
 */
package de.lanrara.talk.talk

import android.app.NotificationManager
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import de.lanrara.talk.TestEnv
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stub.host.Host

@RunWith(RobolectricTestRunner::class)
class TalkServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test fun bubbleWhileHiddenAndNoRepostOnLevel() {
        // The shadow settings must allow drawing overlays before the service starts, or no overlay
        // window could be expected.
        ShadowSettings.setCanDrawOverlays(true)
        val scenario = TestEnv.launch(TestEnv.user("Eva"))
        TalkService.start(ctx)
        // CREATED takes the activity out of the foreground before the overlay count is checked.
        scenario.moveToState(Lifecycle.State.CREATED)
        val until = System.currentTimeMillis() + 5_000
        // Host.serve runs every 20 ms so the host keeps handling traffic while the test waits.
        // After 5 s the loop ends even if ONLINE never came, and the assertions run anyway.
        while (AppState.talk.value.conn != Conn.ONLINE && System.currentTimeMillis() < until) {
            Thread.sleep(20); Host.serve()
        }
        val views = Shadow.extract<ShadowWindowManagerImpl>(TalkService.instance!!.getSystemService(WindowManager::class.java)).views
        assertEquals(1, views.count { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY })
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val shown = nm.getNotification(1)
        // Only level changes. assertSame compares object identity, so a repost would fail even
        // with equal content.
        AppState.talk.value = AppState.talk.value.copy(level = 0.5f)
        ShadowLooper.idleMainLooper()
        assertSame(shown, nm.getNotification(1))
    }
}
