/*
 * Starts the app as Android would, with Robolectric as the host: MainActivity against the server
 * given by -Dserver (default http://127.0.0.1:8080), runtime permissions granted, TalkService
 * created when the app starts it (see Host). Prints the texts the screen shows whenever they
 * change, for -Dseconds (default 10). Run with: mvn test -Dtest=Launcher -Dserver=http://127.0.0.1:8080
 */
package stub.host

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.lanrara.talk.MainActivity
import de.lanrara.talk.data.Prefs
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        Prefs(ApplicationProvider.getApplicationContext()).server = System.getProperty("server", "http://127.0.0.1:8080")
        Host.grantPermissions()
        ActivityScenario.launch(MainActivity::class.java)
        val end = System.currentTimeMillis() + 1000L * System.getProperty("seconds", "10").toInt()
        var shown = ""
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100)
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Host.serve()
            val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
                .joinToString("\n")
            if (texts != shown) { shown = texts; println("---- Bildschirm ----\n$texts") }
        }
    }
}
