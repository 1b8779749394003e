/*
 * Hosts the app's single Compose screen and links the activity lifecycle and hardware keys to the
 * shared AppState. Link intents go to AppState.handleLink. Foreground visibility is copied into
 * AppState.appVisible. Bluetooth media keys go either to the key-learning dialog or to the running
 * TalkService as push-to-talk. The UI shows LoginScreen until AppState.loggedIn is true, then a
 * bottom bar with four tabs and a support action. AppState also drives the UI: openTab switches
 * tabs, notice shows a snackbar and updateOffer shows the update dialog, and each is set back to
 * null once handled.
 */
package de.lanrara.talk

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.lanrara.talk.ui.ContactsScreen
import de.lanrara.talk.ui.LoginScreen
import de.lanrara.talk.ui.RoomsScreen
import de.lanrara.talk.ui.SettingsScreen
import de.lanrara.talk.ui.SupportDialog
import de.lanrara.talk.ui.TalkScreen
import de.lanrara.talk.ui.TalkTheme
import de.lanrara.talk.ui.UpdateDialog
import de.lanrara.talk.ui.installedVersion

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // AppState.init runs before handleLink and before setContent, so both work on initialised
        // state.
        AppState.init(this)
        // A non-null bundle means the activity is being recreated, for example after rotation; the
        // launch link was handled the first time, so it is not handled again.
        if (savedInstanceState == null) AppState.handleLink(intent?.data)
        enableEdgeToEdge()
        setContent { TalkApp() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later reads of intent return this link instead of the launch
        // one.
        setIntent(intent)
        AppState.handleLink(intent.data)
    }

    override fun onStart() {
        super.onStart()
        // Marks the UI visible and asks AppState to refresh each time the activity comes to the
        // foreground.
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

    /**
     * Key-up goes through the same filter, so push-to-talk gets both press and release.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        mediaKey(event) || super.onKeyUp(keyCode, event)

    /**
     * Returns true when the key is consumed and false to let the system handle it; keys outside
     * MEDIA_KEYS pass straight through.
     */
    private fun mediaKey(event: KeyEvent): Boolean {
        if (event.keyCode !in AppState.MEDIA_KEYS) return false
        // While learning, key-up and auto-repeat events are swallowed as well, so the media key
        // does not reach any other handler during the dialog.
        if (AppState.learnKey.value) {
            // im Lerndialog: Taste beim ersten Druck übernehmen, immer konsumieren
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0)
                AppState.learned(event.keyCode)
            return true
        }
        // Sprech-Taste: nur an den Dienst, wenn er läuft
        val talk = TalkService.instance ?: return false
        // With no running service the key falls through to the system; for a key in pttKeys,
        // TalkService.onKey decides whether it is consumed.
        if (event.keyCode in AppState.pttKeys.value) return talk.onKey(event)
        return false
    }
}

/** Die ganze Oberfläche im Talk-Design. */
@Composable
fun TalkApp() {
    TalkTheme { App() }
}

@Composable
fun App() {
    // Switching between LoginScreen and Main drops Main's remembered state, including the selected
    // tab.
    val loggedIn by AppState.loggedIn.collectAsState()
    if (!loggedIn) LoginScreen() else Main()
}

@Composable
private fun Main() {
    // Talk ist die Startseite. Kontext-Wechsel
    // (z. B. "Kanal öffnen") steuert AppState.openTab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val rooms by AppState.rooms.collectAsState()
    val contacts by AppState.contacts.collectAsState()
    val notice by AppState.notice.collectAsState()
    val openTab by AppState.openTab.collectAsState()
    // openTab is reset after it is applied, so a later request for the same tab is a new value and
    // fires the effect again.
    LaunchedEffect(openTab) { openTab?.let { tab = it; AppState.openTab.value = null } }
    val snack = remember { SnackbarHostState() }
    // A new notice restarts this effect and cancels the pending showSnackbar. The visible snackbar
    // is dismissed first so the new text appears at once. showSnackbar suspends until the snackbar
    // closes, and then notice is cleared.
    LaunchedEffect(notice) {
        notice?.let { snack.currentSnackbarData?.dismiss(); snack.showSnackbar(it); AppState.notice.value = null }
    }
    val context = LocalContext.current
    var showSupport by remember { mutableStateOf(false) }
    val updateOffer by AppState.updateOffer.collectAsState()
    // Runs once when Main enters composition and passes the first value of installedVersion to
    // AppState.checkUpdate.
    LaunchedEffect(Unit) { AppState.checkUpdate(installedVersion(context).first, false) }

    // Badge counts are rooms with status "invited" and contacts with status "incoming"; a count of
    // 0 hides the badge.
    val invitedRooms = rooms.count { it.status == "invited" }
    val incomingContacts = contacts.count { it.status == "incoming" }
    Scaffold(
        bottomBar = {
            NavigationBar {
                Item(tab == 0, "Funk", R.drawable.ic_radio, 0) { tab = 0 }
                Item(tab == 1, "Räume", R.drawable.ic_forum, invitedRooms) { tab = 1 }
                Item(tab == 2, "Kontakte", R.drawable.ic_group, incomingContacts) { tab = 2 }
                Item(tab == 3, "Einstellungen", R.drawable.ic_settings, 0) { tab = 3 }
                // Fünfter Eintrag: kein Reiter, sondern eine Aktion, die den
                // Unterstützen-Dialog öffnet.
                Box(
                    Modifier
                        .width(52.dp)
                        .height(64.dp)
                        .clickable(onClickLabel = "Talk unterstützen") { showSupport = true },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_heart_lanrara),
                        contentDescription = "Talk unterstützen",
                        modifier = Modifier.offset(y = (-10).dp).size(37.dp),
                        tint = Color.Unspecified,
                    )
                }
            }
        },
        snackbarHost = { SnackbarHost(snack) }
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Tab indices 0 to 2 map to Funk, Räume and Kontakte, and any other value shows
            // settings. Each screen's callback switches tabs; for example, TalkScreen jumps to
            // Räume.
            when (tab) {
                0 -> TalkScreen { tab = 1 }   // → Räume
                1 -> RoomsScreen { tab = 0 }
                2 -> ContactsScreen { tab = 0 }
                else -> SettingsScreen()
            }
        }
    }
    if (showSupport) SupportDialog { showSupport = false }
    updateOffer?.let { offer ->
        UpdateDialog(offer) {
            // Dismissing the dialog stores this versionCode in prefs.updateSkipped and clears the
            // offer, which closes the dialog.
            AppState.prefs.updateSkipped = offer.versionCode
            AppState.updateOffer.value = null
        }
    }
}

@Composable
private fun RowScope.Item(selected: Boolean, label: String, icon: Int, badge: Int, onClick: () -> Unit) {
    NavigationBarItem(
        selected = selected,
        onClick = onClick,
        icon = {
            BadgedBox(
                badge = {
                    if (badge > 0) {
                        Badge { Text(badge.toString()) }
                    }
                },
            ) {
                // The label also serves as the icon's content description; the text label below is
                // kept on one unwrapped line.
                Icon(painterResource(icon), label)
            }
        },
        label = { Text(label, overflow = TextOverflow.Visible, softWrap = false, maxLines = 1) }
    )
}
