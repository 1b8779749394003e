package de.lanrara.talk

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppState.init(this)
        // Only on a fresh start: after recreation the same intent would otherwise open the link a
        // second time.
        if (savedInstanceState == null) AppState.handleLink(intent?.data)
        enableEdgeToEdge()
        setContent { TalkApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the activity's intent on the newest link, so later reads of intent do not see the
        // old one.
        setIntent(intent)
        AppState.handleLink(intent.data)
    }

    override fun onStart() {
        super.onStart()
        AppState.appVisible.value = true
        AppState.refresh()
    }

    override fun onStop() {
        AppState.appVisible.value = false
        super.onStop()
    }

    // BT-Mediatasten: im Lerndialog oder als Sprech-Taste abgefangen
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        mediaKey(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        mediaKey(event) || super.onKeyUp(keyCode, event)

    private fun mediaKey(event: KeyEvent): Boolean {
        if (event.keyCode !in AppState.MEDIA_KEYS) return false
        if (AppState.learnKey.value) {
            // im Lerndialog: Taste beim ersten Druck übernehmen, immer konsumieren
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                AppState.learned(event.keyCode)
            // While learning, both down and up are consumed, so the key never reaches the system.
            return true
        }
        // Sprech-Taste: nur an den Dienst, wenn er läuft
        val talk = TalkService.instance ?: return false
        if (event.keyCode in AppState.pttKeys.value) return talk.onKey(event)
        return false
    }
}
