/*
 * Holds the app's process-wide state as StateFlows that screens observe, and drives the server
 * calls that fill them, on a main-thread coroutine scope. init must run first: it creates prefs
 * and api and copies stored values into the flows. After login, loggedInAs starts refresh and any
 * pending join link. A network failure in refresh schedules a delayed retry.
 */
package de.lanrara.talk.data

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import de.lanrara.talk.audio.Volume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** App-weiter Zustand als Prozess-Singleton. */
object AppState {
    /**
     * Set only by init; any use before init throws UninitializedPropertyAccessException.
     */
    lateinit var api: Api
        private set
    lateinit var prefs: Prefs
        private set
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.Main keeps
     * flow writes on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    val me = MutableStateFlow<Me?>(null)
    val contacts = MutableStateFlow<List<Contact>>(emptyList())
    val rooms = MutableStateFlow<List<Room>>(emptyList())
    val selectedRoom = MutableStateFlow<String?>(null)
    val paused = MutableStateFlow(false)
    val talk = MutableStateFlow(TalkUi())

    /** Einblendung für den Nutzer. */
    val notice = MutableStateFlow<String?>(null)
    /** App sichtbar? */
    val appVisible = MutableStateFlow(false)
    /** Gespiegelt von Prefs, für reaktive Oberflächen. */
    val loggedIn = MutableStateFlow(false)
    /** Hardware-Sendetaste lernen? */
    val learnKey = MutableStateFlow(false)
    /**
     * Join token waiting for login; tryJoin clears it before the request, so a second call cannot
     * send it twice.
     */
    val pendingJoin = MutableStateFlow<String?>(null)
    val openTab = MutableStateFlow<Int?>(null)
    /** Update-Angebot vom Server (versionCode > installiert), oder null. */
    val updateOffer = MutableStateFlow<AppUpdate?>(null)

    /**
     * Holds the scheduled retry, so at most one is pending.
     */
    private var retryJob: Job? = null

    /**
     * Example: installed 12, server 14, skipped 14: the automatic check shows nothing, the manual
     * check offers 14. Errors and the up-to-date message appear only when manual is set.
     */
    suspend fun checkUpdate(installedCode: Long, manual: Boolean) {
        try {
            val u = api.latestApp()
            if (u != null && u.versionCode > installedCode) {
                // Übersprungene Version nur automatisch ausblenden, nicht beim manuellen Nachsehen.
                if (manual || u.versionCode != prefs.updateSkipped) updateOffer.value = u
            } else if (manual) say("Du hast die neueste Version")
        } catch (e: ApiException) { if (manual) say(errorText(e)) }
    }

    /** Einmalige Initialisierung. */
    fun init(context: Context) {
        // An initialized prefs means init already ran, so later calls return early and keep the
        // first context.
        if (::prefs.isInitialized) return
        prefs = Prefs(context.applicationContext)
        api = Api(prefs)
        selectedRoom.value = prefs.selectedRoom
        paused.value = prefs.paused
        loggedIn.value = prefs.token != null
        pttKeys.value = prefs.pttKeys
        // Dauerfunk switches off handsFree and holdToTalk and saves that.
        if (prefs.dauerfunk) {
            prefs.handsFree = false
            prefs.holdToTalk = false
        }
        // Gains are stored as percent: 80 becomes 0.8f.
        Volume.mic = prefs.micGain / 100f
        Volume.rx = prefs.rxGain / 100f
    }

    /** Gelernte Hardware-Sendetasten. */
    val pttKeys = MutableStateFlow<Set<Int>>(emptySet())

    /** Feste Medientasten. */
    val MEDIA_KEYS = setOf(
        KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PREVIOUS,
        KeyEvent.KEYCODE_MEDIA_STOP, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND,
    )

    /** Gelernte Taste als Sendetaste abspeichern. */
    fun learned(keyCode: Int) {
        learnKey.value = false
        // A set, so learning a key twice changes nothing; the flow is refilled from prefs to
        // publish the stored value.
        prefs.pttKeys = prefs.pttKeys + keyCode
        pttKeys.value = prefs.pttKeys
        say("Sendetaste gespeichert: " + keyName(keyCode))
    }

    fun forgetKey(keyCode: Int) {
        prefs.pttKeys = prefs.pttKeys - keyCode
        pttKeys.value = prefs.pttKeys
    }

    /** Klartext einer Taste. */
    fun keyName(code: Int): String = when (code) {
        // Other codes fall back to the Android constant name: KEYCODE_VOLUME_UP becomes
        // "Volume_up".
        KeyEvent.KEYCODE_HEADSETHOOK -> "Kopfhörer-Taste"
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> "Play/Pause"
        KeyEvent.KEYCODE_MEDIA_PLAY -> "Play"
        KeyEvent.KEYCODE_MEDIA_PAUSE -> "Pause"
        KeyEvent.KEYCODE_MEDIA_STOP -> "Stopp"
        KeyEvent.KEYCODE_MEDIA_NEXT -> "Weiter"
        KeyEvent.KEYCODE_MEDIA_PREVIOUS -> "Zurück"
        KeyEvent.KEYCODE_MEDIA_REWIND -> "Zurückspulen"
        KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> "Vorspulen"
        else -> KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").lowercase()
            .replaceFirstChar { it.uppercase() }
    }

    /** Listen vom Server nachladen und Auswahl bereinigen. */
    fun refresh() {
        if (!loggedIn.value) return
        scope.launch {
            try {
                // The profile is fetched only while unknown.
                if (me.value == null) me.value = api.me()
                contacts.value = api.contacts()
                val list = api.rooms()
                rooms.value = list
                // Auswahl auf einen beigetretenen Raum halten.
                val joined = list.filter { it.status == "joined" }
                // If the selected id is not a joined room, the first joined room is chosen, or
                // null when none is joined.
                if (joined.none { it.id == selectedRoom.value }) selectRoom(joined.firstOrNull()?.id)
            } catch (e: ApiException) {
                // Other error codes are dropped silently.
                if (e.code == "not_logged_in") logoutLocal()
                else if (e.code == "network") {
                    retryLater()
                }
            }
        }
    }

    /** Einmaliger Nachfasser nach 5 s, nur im Vordergrund oder im Sprachraum. */
    internal fun retryLater() {
        if (retryJob?.isActive == true) return
        retryJob = scope.launch {
            delay(5_000)
            // Runs only if the app is visible or a talk connection is up. If refresh fails with a
            // network error again, this job has already finished, so a new retry is scheduled.
            if (appVisible.value || talk.value.conn != Conn.OFF) refresh()
        }
    }

    /** Beitritts-Link parsen (/j/<token>). */
    private val LINK_RE = Regex("[A-Za-z0-9_-]{20,40}")
    /**
     * Only paths like /j/<token> pass, with a token of 20 to 40 letters, digits, "_" or "-";
     * anything else is ignored.
     */
    fun handleLink(uri: Uri?) {
        val seg = uri?.pathSegments ?: return
        if (seg.size != 2 || seg[0] != "j" || !LINK_RE.matches(seg[1])) return
        pendingJoin.value = seg[1]
        tryJoin()
    }

    fun tryJoin() {
        val token = pendingJoin.value ?: return
        // Without login the token stays pending until loggedInAs calls tryJoin.
        if (!loggedIn.value) return
        pendingJoin.value = null
        scope.launch {
            try {
                val (id, name) = api.join(token)
                selectRoom(id)
                refresh()
                openTab.value = 0
                say("Du bist jetzt im Raum „$name“")
            } catch (e: Exception) { say(errorText(e)) }
        }
    }

    fun setPaused(v: Boolean) { paused.value = v; prefs.paused = v }
    fun selectRoom(id: String?) { selectedRoom.value = id; prefs.selectedRoom = id }

    /**
     * loggedIn must be true before refresh and tryJoin, because both return early otherwise.
     */
    fun loggedInAs(m: Me) {
        me.value = m
        prefs.lastEmail = m.email
        loggedIn.value = true
        refresh()
        tryJoin()
    }

    /**
     * The selected room, paused flag and keys stay stored; only session data is cleared.
     */
    fun logoutLocal() {
        prefs.token = null
        me.value = null
        contacts.value = emptyList()
        rooms.value = emptyList()
        loggedIn.value = false
    }

    /**
     * A new notice replaces any notice still showing.
     */
    fun say(text: String) { notice.value = text }
}
