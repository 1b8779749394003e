/*
 * Stand-in for the part of Android that Robolectric leaves out: it grants the runtime permissions a
 * user would grant, and creates, starts and destroys the app's TalkService when the app asks for
 * it (Robolectric only records startForegroundService and stopService). Used by the tests and by
 * the Launcher.
 */
package stub.host

import android.Manifest
import de.lanrara.talk.talk.TalkService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

object Host {
    private var service: ServiceController<TalkService>? = null

    fun grantPermissions() = shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)

    /** Destroys a service left over from before. */
    fun reset() {
        service?.destroy(); service = null
    }

    /** Delivers the service starts and stops that the app asked for since the last call. */
    fun serve() {
        ShadowLooper.idleMainLooper()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val i = app.nextStartedService ?: break
            if (i.component?.className != TalkService::class.java.name) continue
            val c = service ?: Robolectric.buildService(TalkService::class.java, i).create().also { service = it }
            c.withIntent(i).startCommand(0, 1)
        }
        var stop = service?.let { shadowOf(it.get()).isStoppedBySelf } ?: false
        while (true) {
            val i = app.nextStoppedService ?: break
            if (i.component?.className == TalkService::class.java.name) stop = true
        }
        if (stop) reset()
        ShadowLooper.idleMainLooper()
    }
}
