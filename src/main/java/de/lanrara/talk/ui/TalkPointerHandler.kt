package de.lanrara.talk.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import de.lanrara.talk.data.TalkUi
import de.lanrara.talk.talk.TalkService

/**
 * `pointerInput`-Block der TalkScreen.
 *
 * - hold=true: Druecken aktiviert den Sender, Loslassen beendet ihn wieder.
 * - hold=false: Tippen schaltet den Sender an bzw. aus.
 * - Tippen bei Funk AUS schaltet den Funk ein, Tippen in der Pause hebt die Pause auf.
 */
internal class TalkPointerHandler(
    private val hold: MutableState<Boolean>,
    private val t: State<TalkUi>,
    private val paused: State<Boolean>,
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val ctx: Context,
    private val showBatteryHint: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * Hold mode keys the sender only while the finger is down. Toggle mode flips it on each tap.
     * OFF and pause are handled by onTap only.
     */
    override suspend operator fun PointerInputScope.invoke() {
        detectTapGestures(
            onPress = { _ ->
                if (hold.value && t.value.conn != Conn.OFF && !paused.value) {
                    val service = TalkService.instance
                    if (service == null) {
                        AppState.say("Zuerst den Funk einschalten")
                    } else {
                        service.press()
                        // The result is ignored, so release() runs whether the finger lifted or
                        // the gesture was cancelled.
                        try {
                            tryAwaitRelease()
                        } finally {
                            // Also when the pointer-input coroutine itself is cancelled.
                            service.release()
                        }
                    }
                }
            },
            onTap = {
                when {
                    // AUS -> Funk einschalten
                    t.value.conn == Conn.OFF -> {
                        // A pending pause is cleared before switching on.
                        if (paused.value) AppState.setPaused(false)
                        switchFunkOn(permLauncher, ctx, showBatteryHint)
                    }
                    // Pause: Tippen hebt nur die Pause auf, kein press()
                    paused.value -> {
                        // Tapping only ends the pause and never keys the sender.
                        AppState.setPaused(false)
                    }
                    // Halten-Modus
                    hold.value -> { /* wird ueber onPress abgewickelt */ }
                    else -> {
                        // Klick-Klick: Sender an/aus umschalten
                        val instance = TalkService.instance
                        // Toggle mode decides press or release from the service's current
                        // isPressed state.
                        if (instance == null) {
                            AppState.say("Zuerst den Funk einschalten")
                        } else if (instance.isPressed) {
                            instance.release()
                        } else {
                            instance.press()
                        }
                    }
                }
            },
        )
    }
}
