/*
 * Keeps one WebSocket to the server alive as a foreground service, streams microphone packets to
 * it and plays incoming audio, whether or not a screen is open. Text frames are posted to the main
 * looper and handled in handle, which changes the shared TalkUi through update; that state feeds
 * the notification, the overlay and the hearing check. Binary frames go straight from the socket
 * thread to per-slot players. Only one source holds the transmission at a time (src), and
 * updateMic starts or stops capture to match src and the hands-free line. onPacket and the binary
 * listener run off the main thread and rely on the volatile fields and the buf and players locks.
 */
package de.lanrara.talk.talk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.KeyEvent

import de.lanrara.talk.MainActivity
import de.lanrara.talk.audio.AudioRoute
import de.lanrara.talk.audio.Beeps
import de.lanrara.talk.audio.Capture
import de.lanrara.talk.audio.Player
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import de.lanrara.talk.data.Person
import de.lanrara.talk.data.TalkUi

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

/**
 * Der Dienst hält die Funkverbindung am Leben, sendet, spielt ein —
 * unabhängig davon, ob gerade ein Bildschirm offen ist.
 */
class TalkService : Service() {

    /**
     * Socket callbacks, capture levels and all timers are posted here, so most state changes
     * happen on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The current socket. Callbacks compare their own socket with it to drop events from a
     * replaced or closed connection. It is volatile because onPacket and the binary listener read
     * it off the main thread.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * Set in onDestroy so that connect and reconnectNow stop opening sockets after teardown.
     */
    private var stopped = false
    /**
     * Delay before the next scheduled reconnect. It is reset to 1 s by a successful open or by
     * reconnectNow.
     */
    private var backoffMs = 1_000L

    // Zustand, der nur hier lebt
    private enum class Src { NONE, BUTTON, KEY, AUTO }
    @Volatile private var src = Src.NONE
    /**
     * True between startSending and endSending. It is read and written under the buf lock, so
     * onPacket either streams a packet or buffers it, not both.
     */
    @Volatile private var sending = false
    /**
     * Packets held while not sending. startSending flushes them ahead of live audio, so the start
     * of a word is kept.
     */
    private val buf = ArrayDeque<ByteArray>()
    /**
     * Consecutive packets at or above the voice threshold. It resets to 0 on the first quieter
     * packet.
     */
    private var voiceRun = 0
    @Volatile private var lastVoice = 0L       // für die Sprachpause
    /**
     * When the key went down. keyToggle marks a short tap that left sending on until the next
     * press or the hang timeout.
     */
    private var keyDownAt = 0L
    private var keyToggle = false
    /**
     * Start of the current transmission. The toggled-key timeout in the ticker also measures from
     * here.
     */
    private var sendSince = 0L

    // Hören
    private lateinit var route: AudioRoute
    private lateinit var beeps: Beeps
    /**
     * Number of players reporting active. receiving is true while this is above zero.
     */
    private var activePlayers = 0
    /**
     * One Player per slot byte of the binary frames, created on demand. The map is synchronized
     * because the socket thread fills it and onDestroy releases it.
     */
    private val players = HashMap<Int, Player>()
    private var capture: Capture? = null
    /**
     * Time of the last binary frame, written on the socket thread. The ticker counts frames from
     * the last 500 ms as line activity.
     */
    @Volatile private var lastRemote = 0L
    /**
     * Hands-free line. While it is open the mic runs and voice can start sending. lineActivity is
     * the last moment something kept the line busy.
     */
    private var line = false
    private var lineActivity = 0L
    /**
     * Wall-clock millis until which pressing and autoStart refuse to send. It is set by a quota
     * talk_stop.
     */
    @Volatile private var quotaUntil = 0L
    private var lastSendAt = 0L
    /**
     * The server reports the channel open. While set, idleness does not close the line and an
     * overlay tap hangs up. hungUpAt blocks automatic open requests for REOPEN_BLOCK_MS after a
     * close.
     */
    private var permanent = false
    private var hungUpAt = 0L
    /**
     * An "open" request is outstanding. This prevents duplicate requests and counts as consent in
     * opened.
     */
    private var openRequested = false
    private var wakeLock: PowerManager.WakeLock? = null
    private var netCallback: ConnectivityManager.NetworkCallback? = null
    internal var overlay: OverlayButton? = null
    private var session: MediaSession? = null
    private val jobs = ArrayList<Job>()

    /**
     * Runs every TICK_MS while capture exists and ends things by timeout. Example: on AUTO with
     * the last voice 1600 ms ago, 1600 > 1500, so endSending runs. A toggled key with voice 2 s
     * ago keeps sending, because both gaps must exceed 3000 ms.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            if (src == Src.AUTO && now - lastVoice > VOICE_HANG_MS) endSending()
            if (src == Src.KEY && keyToggle && now - lastVoice > KEY_HANG_MS && now - sendSince > KEY_HANG_MS)
                endSending()
            if (line) {
                // Sprecher, eigenes Senden oder Empfang halten die Leitung offen.
                if (AppState.talk.value.speakers.isNotEmpty() || src != Src.NONE ||
                    now - lastRemote < 500
                ) lineActivity = now
                // Idle time counts from the later of line activity and own voice. With lineHoldSec
                // 30, the line closes 30 s after that point unless the channel is permanent.
                val idle = now - maxOf(lineActivity, lastVoice) > AppState.prefs.lineHoldSec * 1000L
                if (!permanent && idle) closeLine()
            }
            // Läuft nur, solange aufgenommen wird.
            if (capture != null) main.postDelayed(this, TICK_MS)
        }
    }
    /**
     * A single instance, so that endSending can remove a delayed commit posted by pressFrom.
     */
    private val commitRunnable = Runnable { commit() }

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null whenever no service is running.
         */
        @Volatile var instance: TalkService? = null
            private set
        private const val TAG = "TalkService"
        private const val ACTION_STOP = "de.lanrara.talk.STOP"
        private const val ACTION_HANGUP = "de.lanrara.talk.HANGUP"
        private const val NOTIFICATION_ID = 1
        private const val CHANNEL = "funk"
        private const val VOICE_HANG_MS = 1_500L
        private const val KEY_HANG_MS = 3_000L
        // Nach dem Auflegen so lange kein automatisches Öffnen des Dauerfunks.
        private const val REOPEN_BLOCK_MS = 3_000L
        /**
         * Per-packet level threshold used in onPacket; it is doubled while receiving.
         */
        private const val VOICE_THR = 0.08f
        private const val PREROLL = 15           // Pakete Vorlauf vor dem Wort
        // Kürzer gedrückt schaltet die Taste auf Umschalten.
        private const val HOLD_MS = 600L
        /**
         * An own transmission within this time counts as consent to open the line in opened.
         */
        private const val CONSENT_MS = 10_000L

        // Hören prüfen: über welche Zeit ein Teilnehmer als gehört gilt,
        // wie oft die Wache nachschaut und wie oft geprobt wird.
        private const val HEARD_MS = 2_500L
        private const val HEAR_TICK_MS = 250L
        private const val PROBE_MS = 1_000L
        private const val QUOTA_TEXT = "Sendezeit für heute aufgebraucht (10 h). Zuhören geht weiter."
        private const val TICK_MS = 200L

        /**
         * Uses startForegroundService, so the service must call startForeground soon; onCreate
         * does this right after init, before the rest of setup.
         */
        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, TalkService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, TalkService::class.java))
        }
    }

    override fun onCreate() {
        super.onCreate()
        AppState.init(this)
        instance = this
        startInForeground()
        beeps = Beeps()
        route = AudioRoute(this)
        // A partial wake lock keeps the CPU running for capture and the socket while the screen is
        // off. It has no timeout and is released in onDestroy.
        wakeLock = (getSystemService(POWER_SERVICE) as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "talk:funk",
        ).apply { acquire() }
        overlay = OverlayButton(this)
        connect()
        // When a default network becomes available, this reconnects at once if there is no socket
        // or a backoff wait is pending. A live socket is left alone.
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Das Netz kommt zurück: nicht auf das Backoff warten.
            override fun onAvailable(network: Network) {
                main.post {
                    if (ws == null || reconnectPending) reconnectNow()
                }
            }
        }
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
        netCallback = cb

        // Each collector runs in AppState.scope. Its job is kept so onDestroy can cancel it.
        jobs += AppState.scope.launch {
            combine(AppState.selectedRoom, AppState.paused, RoomPausedPairing())
                .collect(JoinSelectedCollector(this@TalkService))
        }
        jobs += AppState.scope.launch { AppState.loggedIn.collect(StopIfOffCollector(this@TalkService)) }
        jobs += AppState.scope.launch {
            // Gelernte oder gerade zu lernende Tasten brauchen die Mediensitzung, auch im Hintergrund.
            combine(AppState.pttKeys, AppState.learnKey, KeysOrLearningCombiner())
                .collect(SessionUpdateCollector(this@TalkService))
        }
        jobs += AppState.scope.launch {
            combine(AppState.talk, AppState.appVisible, UiFlagPairing())
                .collect(OverlayUpdateCollector(this@TalkService))
        }
        jobs += AppState.scope.launch {
            combine(AppState.talk, AppState.rooms, UiSummaryMapper())
                .distinctUntilChanged().collect(NotifyStateCollector(this@TalkService))
        }
    }

    /** Medienknöpfe (z. B. am Headset) als Sprechtaste. */
    internal fun updateSession(want: Boolean) {
        // The session is created once and released and cleared when no longer wanted. The PLAYING
        // state and the listed actions advertise it as a media-button target, and the callback
        // runs on main.
        if (want && session == null) {
            session = MediaSession(this, "Talk").apply {
                setCallback(object : MediaSession.Callback() {
                    override fun onMediaButtonEvent(i: Intent): Boolean {
                        // API 33 added the typed getParcelableExtra; older versions use the
                        // deprecated form. An intent without a key event returns false and stays
                        // unhandled.
                        val ke = if (Build.VERSION.SDK_INT >= 33)
                            i.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent::class.java)
                        else @Suppress("DEPRECATION") i.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        return ke?.let { onKey(it) } ?: false
                    }
                }, main)
                setPlaybackState(
                    PlaybackState.Builder()
                        .setActions(
                            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_PLAY or
                                PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_STOP or
                                PlaybackState.ACTION_SKIP_TO_NEXT or PlaybackState.ACTION_SKIP_TO_PREVIOUS,
                        ).setState(PlaybackState.STATE_PLAYING, 0L, 1f).build()
                )
                isActive = true
            }
        } else if (!want) session?.release().also { session = null }
    }

    /** Sprechtaste: kurz tippen schaltet um, lang halten sendet solange gedrückt. */
    fun onKey(ev: KeyEvent): Boolean {
        // In learn mode, the first down of any key is recorded and every key event is consumed, so
        // nothing acts on keys while learning.
        if (AppState.learnKey.value) {
            if (ev.action == KeyEvent.ACTION_DOWN && ev.repeatCount == 0) AppState.learned(ev.keyCode)
            return true
        }
        // Keys outside pttKeys return false, so the caller can handle them elsewhere.
        if (!AppState.pttKeys.value.contains(ev.keyCode)) return false
        val now = SystemClock.elapsedRealtime()
        when (ev.action) {
            // Key repeats are ignored. A down while already pressed releases, which is how a
            // second tap ends a toggle. Otherwise pressFrom may refuse and leave src at NONE, in
            // which case the following up does nothing.
            KeyEvent.ACTION_DOWN -> if (ev.repeatCount == 0) {
                if (isPressed) release()
                else {
                    keyDownAt = now
                    keyToggle = false
                    pressFrom(Src.KEY)
                }
            }
            KeyEvent.ACTION_UP -> if (src == Src.KEY && !keyToggle) {
                // Example: held 800 ms, 800 > 600, so the up releases. Tapped for 200 ms,
                // keyToggle becomes true and sending continues until the next down or the ticker's
                // 3 s hang.
                if (now - keyDownAt > HOLD_MS) release() else keyToggle = true
            }
        }
        return true
    }

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // The notification actions arrive here; a plain start intent has no action.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        when (i?.action) {
            ACTION_STOP -> stopSelf()
            ACTION_HANGUP -> hangup()
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // stopped is set first so no reconnect starts. The jobs and the network callback stop
        // feeding events, and the handler is cleared so no posted task runs against the objects
        // released below.
        stopped = true
        instance = null
        jobs.forEach { it.cancel() }
        netCallback?.let { runCatching { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } }
        main.removeCallbacksAndMessages(null)
        capture?.stop(); capture = null
        ws?.close(1000, null)
        // No longer current, so frames that still arrive during the close create no players.
        ws = null
        synchronized(players) { players.values.forEach { it.release() }; players.clear() }
        session?.release()
        route.release()
        beeps.release()
        overlay?.remove()
        wakeLock?.let { if (it.isHeld) it.release() }
        // A fresh TalkUi, so screens stop showing the old connection and room.
        AppState.talk.value = TalkUi()
        super.onDestroy()
    }

    // ─── WebSocket ────────────────────────────────────────────────

    private fun connect() {
        if (stopped) return
        // Without a token the service stops itself. replaceFirst turns a server starting with
        // https into wss (and http into ws), then /api/ws is appended.
        val token = AppState.prefs.token ?: return stopSelf()
        // The room is cleared because membership belongs to a connection; onOpen rejoins through
        // joinSelected.
        update { it.copy(conn = Conn.CONNECTING, roomId = null) }
        val url = AppState.prefs.server
            .replaceFirst("http", "ws") + "/api/ws"
        val req = Request.Builder().url(url)
            .header("x-account-token", token).build()
        // ws is assigned before any callback can arrive, so this socket's events pass the identity
        // checks in Listener.
        ws = AppState.api.http.newWebSocket(req, Listener())
    }

    /** Sofort verbinden und das Backoff zurücksetzen, etwa wenn wieder
     *  ein Netz da ist. */
    private fun reconnectNow() {
        if (stopped) return
        // The pending timer is dropped and the old socket cancelled without a close handshake.
        // Because ws becomes null, its late callbacks fail the identity check.
        main.removeCallbacks(reconnectRunnable)
        reconnectPending = false
        ws?.cancel(); ws = null
        backoffMs = 1_000L
        connect()
    }

    private fun scheduleReconnect() {
        // Only one reconnect is pending at a time. The wait doubles after each scheduling up to 15
        // s, giving 1, 2, 4, 8, 15, 15 s, until onOpen resets it.
        if (stopped || reconnectPending) return
        reconnectPending = true
        update { it.copy(conn = Conn.CONNECTING, roomId = null, speakers = emptyList(), online = emptySet()) }
        main.postDelayed(reconnectRunnable, backoffMs)
        backoffMs = minOf(backoffMs * 2, 15_000L)
    }
    private val reconnectRunnable = Runnable { reconnectPending = false; connect() }
    private var reconnectPending = false

    /**
     * Returns false when there is no current socket. Otherwise it returns OkHttp's send result,
     * which is false once the socket is closing or its queue is full.
     */
    private fun send(obj: JSONObject): Boolean {
        val s = ws ?: return false
        return s.send(obj.toString())
    }

    /** Tritt dem ausgewählten Raum bei oder verlässt den Raum, wenn keiner
     *  gewählt ist oder man inaktiv ist. */
    internal fun joinSelected() {
        // Paused counts as no room. Nothing happens until the connection is ONLINE; onOpen calls
        // this again then. A join is sent only for a different room, and the server answers with
        // "joined".
        val target = if (AppState.paused.value) null else AppState.selectedRoom.value
        if (AppState.talk.value.conn != Conn.ONLINE) return
        if (target == null) {
            send(JSONObject().put("t", "leave"))
            update { it.copy(roomId = null, speakers = emptyList(), online = emptySet()) }
            stopAll()   // Taste, Sprachpause und Halten hingen am alten Raum
        } else if (target != AppState.talk.value.roomId) {
            send(JSONObject().put("t", "join").put("room", target))
        }
    }

    /**
     * A missing array gives an empty set, and duplicate ids collapse.
     */
    private fun readIds(m: JSONObject, key: String): Set<String> =
        m.optJSONArray(key)?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
            ?: emptySet()

    private fun handle(m: JSONObject) {
        when (m.optString("t")) {
            "joined" -> {
                // A different room ends sending, line and open state before the new room is
                // stored, so none of them carry over.
                if (m.getString("room") != AppState.talk.value.roomId) stopAll()
                update {
                    it.copy(
                        roomId = m.getString("room"),
                        online = readIds(m, "online"),
                    )
                }
                speakersChanged(m)
                // If the server reports the channel already open, opened runs; otherwise only the
                // mic is synced.
                if (m.optBoolean("open")) opened() else updateMic()
            }
            "presence" ->
                if (m.getString("room") == AppState.talk.value.roomId)
                    update { it.copy(online = readIds(m, "online")) }
            "heard" -> {
                // Je Person gilt entweder ein Anruf oder eine Hörbestätigung.
                val f = m.getString("id")
                val now = SystemClock.elapsedRealtime()
                // A person is in exactly one of the two maps: a call report replaces a hearing
                // confirmation and the reverse, so checkHearing sees one state per person.
                if (m.optBoolean("call")) {
                    callAt[f] = m.optString("name") to now
                    heardAt.remove(f)
                } else {
                    heardAt[f] = now
                    callAt.remove(f)
                }
                checkHearing()
            }
            "probe" -> {
                // Antwort auf die Hörprobe, mit Hinweis auf ein laufendes Telefonat.
                val h = JSONObject().put("t", "hear")
                // Answers the server's probe; the call flag tells the others that this device is
                // in another phone call.
                if (route.otherCall()) h.put("call", true)
                send(h)
            }
            "hangup" ->
                if (m.getString("room") == AppState.talk.value.roomId && permanent) {
                    closed()
                    val by = m.optJSONObject("by")
                    AppState.say(
                        when {
                            by == null -> "Dauerfunk beendet: niemand mehr da"
                            by.getString("id") == AppState.me.value?.id -> "Aufgelegt"
                            else -> "${by.getString("name")} hat aufgelegt"
                        }
                    )
                }
            "left" -> {
                // The server took us out of the room; local state is cleared and the room list
                // reloaded.
                update { it.copy(roomId = null, speakers = emptyList(), online = emptySet()) }
                stopAll()
                AppState.refresh()
            }
            "busy" -> {
                // wasMine is computed before endSending resets src. Refused voice (AUTO) attempts
                // end without any message, sound or vibration.
                val wasMine = src == Src.BUTTON || src == Src.KEY
                endSending()
                if (wasMine) {
                    val who = m.optJSONObject("speaker")?.optString("name")
                    AppState.say(who?.let { "$it spricht gerade" } ?: "Gerade spricht jemand")
                    if (AppState.prefs.beeps) beeps.busy()
                    vibrate(120)
                }
            }
            "talk_ok" ->
                if (src == Src.BUTTON || src == Src.KEY) {
                    if (AppState.prefs.beeps) beeps.ok()
                    vibrate(25)
                }
            "talk_stop" -> {
                // Any talk_stop ends sending. For quota, "until" is taken as wall-clock millis; if
                // it is missing, sending is blocked for one hour from now.
                endSending()
                when (m.optString("reason")) {
                    "quota" -> {
                        quotaUntil = m.optLong("until", System.currentTimeMillis() + 3_600_000)
                        AppState.say(QUOTA_TEXT)
                    }
                    "too_long" -> AppState.say("Nach 3 Minuten automatisch beendet")
                    else -> AppState.say("Verbindung zu langsam, Senden beendet")
                }
            }
            "talk" -> speakersChanged(m)
            "changed" -> AppState.refresh()
            "open" -> if (m.getString("room") == AppState.talk.value.roomId) opened()
            "error" ->
                if (m.optString("code") == "not_member") AppState.refresh()
        }
    }

    /**
     * Our own id is filtered out. A missing array gives an empty list, which clears the speakers.
     */
    private fun speakersChanged(m: JSONObject) {
        val previous = AppState.talk.value.speakers
        val names = m.optJSONArray("speakers")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { it.getString("id") != AppState.me.value?.id }
                .map { Person(it.getString("id"), it.getString("name")) }
        } ?: emptyList()
        update { it.copy(speakers = names) }
        // Vibrates only on the change from silence to someone speaking.
        if (names.isNotEmpty() && previous.isEmpty()) vibrate(30)
        // Beim ersten Sprecher nach Stille Dauerfunk anfordern, nicht aber
        // kurz nach dem Auflegen.
        val idle = previous.isEmpty()
            && SystemClock.elapsedRealtime() - hungUpAt > REOPEN_BLOCK_MS
        if (names.isNotEmpty() && idle && AppState.prefs.dauerfunk && !permanent && !openRequested) {
            openRequested = true
            send(JSONObject().put("t", "open"))
        }
        // Freisprechen: Leitung öffnen, sobald jemand spricht.
        if (names.isNotEmpty() && AppState.prefs.handsFree && !line) openLine()
    }

    /** Der Server hat den Kanal geöffnet. */
    private fun opened() {
        // Ohne Wunsch, eigenes Senden oder kürzliche Zustimmung bleibt die Leitung zu.
        val quiet = !AppState.prefs.dauerfunk && !AppState.prefs.handsFree && !openRequested
            && SystemClock.elapsedRealtime() - lastSendAt >= CONSENT_MS && src == Src.NONE
        // permanent is set even when quiet, so the ticker will not close a later line for
        // idleness.
        permanent = true
        openRequested = false
        update { it.copy(open = true) }
        if (quiet) updateMic() else if (!line) openLine() else updateMic()
    }

    private fun closed() {
        // Start of the reopen block checked in speakersChanged.
        hungUpAt = SystemClock.elapsedRealtime()
        permanent = false
        openRequested = false
        update { it.copy(open = false) }
        if (line) closeLine()
    }

    /** Bittet den Server, den Dauerfunk zu beenden. */
    fun hangup() {
        // Only asks the server. The server's "hangup" reply leads to closed.
        if (permanent) send(JSONObject().put("t", "hangup"))
    }

    // ─── Hören ────────────────────────────────────────────────────

    private fun playerFor(slot: Int): Player =
        synchronized(players) {
            // Player reports activity from its own thread, so the change is posted to main.
            // getOrPut runs under the lock, so frames for one slot share one player.
            players.getOrPut(slot) { Player(this) { a -> main.post { playerActive(a) } } }
        }

    private fun playerActive(a: Boolean) {
        // The count is clamped at zero if more inactive than active reports arrive. The end beep
        // plays only on the change to not receiving and only without an open line.
        activePlayers = (activePlayers + if (a) 1 else -1).coerceAtLeast(0)
        val act = activePlayers > 0
        route.hold("rx", act)
        if (act != AppState.talk.value.receiving) {
            update { it.copy(receiving = act) }
            if (!act && !line && AppState.prefs.beeps) beeps.end()
        }
    }

    /**
     * Tells the user to resume when paused; otherwise asks them to pick a room.
     */
    private fun noRoomText() = if (AppState.paused.value)
        "Du bist inaktiv: unter „Räume“ auf ▶ tippen"
    else
        "Bitte zuerst einen Raum wählen"

    /** Senden, während andere sprechen, nur mit Freisprechen oder offener Leitung. */
    private fun duplexAllowed() = AppState.prefs.handsFree || line

    /** Startet oder stoppt die Aufnahme je nach Bedarf und aktualisiert den Zustand. */
    private fun updateMic() {
        val t = AppState.talk.value
        val online = t.conn == Conn.ONLINE && t.roomId != null
        // Capture runs for any source, or for an open line in a joined, online room. Example: a
        // line open while not in a room keeps the mic off unless pressed.
        val want = src != Src.NONE || (online && line)
        when {
            want && capture == null -> {
                // Old packets and voice counts are dropped so a new capture does not flush stale
                // audio.
                synchronized(buf) { buf.clear() }
                voiceRun = 0
                // Der Pegel kommt aus dem Aufnahmethread, darum über den Hauptthread.
                capture = Capture(::onPacket) { l ->
                    main.post { if (capture != null) update { it.copy(level = l) } }
                }.also { it.start() }
                route.hold("mic", true)
                // removeCallbacks first, so the ticker never runs as two chains.
                main.removeCallbacks(ticker); main.postDelayed(ticker, TICK_MS)
            }
            !want && capture != null -> {
                capture!!.stop()
                capture = null; route.hold("mic", false)
            }
        }
        // The level is zeroed when capture is off, so the UI shows no stale level.
        update { it.copy(iTalk = src != Src.NONE, level = if (capture == null) 0f else it.level,
            capturing = capture != null, line = line) }
    }

    /** Aus dem Aufnahmethread: erkennt Stimme und sendet oder puffert das Paket. */
    private fun onPacket(pcm: ByteArray, level: Float) {
        // Beim Empfang gilt eine doppelt so hohe Schwelle.
        val thr = VOICE_THR * if (AppState.talk.value.receiving) 2f else 1f
        if (level >= thr) {
            // Example: levels 0.1 then 0.1 make voiceRun 2, set lastVoice and post autoStart once,
            // since the check is == 2. A third loud packet does not post again.
            if (++voiceRun >= 2) lastVoice = SystemClock.elapsedRealtime()
        } else voiceRun = 0
        synchronized(buf) {
            // While sending, the packet goes straight to the socket under the lock and skips the
            // autoStart check.
            if (sending) { ws?.send(pcm.toByteString()); return }
            buf.addLast(pcm)
            // Keeps the newest 15 packets while idle and 50 while a source is set but not yet
            // sending, such as during a commit delay.
            while (buf.size > if (src == Src.NONE) PREROLL else 50) buf.removeFirst()
        }
        if (voiceRun == 2 && src == Src.NONE) main.post { autoStart() }
    }

    /**
     * talk_start goes first, then the pre-roll, then sending becomes true. All of this happens
     * under the lock, so no live packet can overtake buffered ones.
     */
    private fun startSending() {
        lastSendAt = SystemClock.elapsedRealtime()
        val start = JSONObject().put("t", "talk_start")
        if (duplexAllowed()) start.put("duplex", true)
        send(start)
        synchronized(buf) {
            buf.forEach { ws?.send(it.toByteString()) }
            buf.clear()
            sending = true
        }
        sendSince = SystemClock.elapsedRealtime()
    }

    /**
     * A pending delayed commit is cancelled. talk_end is sent only if talk_start was, and
     * updateMic then stops capture unless the line is open.
     */
    private fun endSending() {
        main.removeCallbacks(commitRunnable)
        val was = sending
        synchronized(buf) { sending = false; buf.clear() }
        src = Src.NONE; keyToggle = false
        if (was) send(JSONObject().put("t", "talk_end"))
        updateMic()
    }

    /** Alles loslassen, was aufsitzt: Taste, Sprachpause, Halten. */
    private fun stopAll() {
        // line and permanent are cleared before endSending, so its updateMic stops the capture.
        line = false; permanent = false
        openRequested = false; update { it.copy(open = false) }
        endSending()
    }

    private fun autoStart() {
        val t = AppState.talk.value
        // Conditions are checked again on main because they may have changed since onPacket
        // posted. Voice can start sending only on an open line.
        if (src != Src.NONE || !line || t.conn != Conn.ONLINE || t.roomId == null) return
        if (quotaReached()) return
        src = Src.AUTO; startSending(); updateMic()
    }

    // ─── Freisprechen ─────────────────────────────────────────────
    /** Die Leitung erlaubt Senden per Stimme, ohne Taste. */
    private fun openLine() {
        // Counts as activity now, so the idle timer starts fresh.
        line = true; lineActivity = SystemClock.elapsedRealtime()
        if (AppState.prefs.beeps) beeps.lineOpen()
        updateMic()
    }
    private fun closeLine() {
        line = false
        // Voice transmissions end with the line; pressed ones continue.
        if (src == Src.AUTO) endSending() else updateMic()
        if (AppState.prefs.beeps) beeps.lineClose()
    }

    /** Tippen auf den schwebenden Knopf: auflegen, Leitung schließen, oder
     *  Leitung öffnen bzw. im Dauerfunk das Öffnen anfordern. */
    fun overlayTap() {
        // In order: hang up a permanent channel, close an open line, or open one.
        if (permanent) return hangup()
        if (line) return closeLine()
        val t = AppState.talk.value
        if (t.conn != Conn.ONLINE) return AppState.say("Keine Verbindung zum Server")
        if (t.roomId == null) return AppState.say(noRoomText())
        vibrate(25)
        if (AppState.prefs.dauerfunk) {
            // With Dauerfunk, only a request is sent; the server's "open" then reaches opened,
            // where openRequested counts as consent.
            if (!openRequested) { openRequested = true; send(JSONObject().put("t", "open")) }
        } else openLine()
    }

    // ─── Besprechen ───────────────────────────────────────────────

    /** Drücken zum Senden. [commitDelayMs] verzögert den Sendebeginn. */
    fun press(commitDelayMs: Long = 0) = pressFrom(Src.BUTTON, commitDelayMs)
    private fun pressFrom(from: Src, commitDelayMs: Long = 0) {
        val t = AppState.talk.value
        // A second press while pressed is ignored. Connection, room, quota and a current speaker
        // are checked in that order.
        if (src == Src.BUTTON || src == Src.KEY) return
        if (t.conn != Conn.ONLINE) return AppState.say("Keine Verbindung zum Server")
        if (t.roomId == null) return AppState.say(noRoomText())
        if (quotaReached()) {
            AppState.say(QUOTA_TEXT)
            if (AppState.prefs.beeps) beeps.busy()
            return
        }
        if (t.speaker != null && !duplexAllowed()) {
            AppState.say("${t.speakerNames} spricht gerade")
            if (AppState.prefs.beeps) beeps.busy()
            return
        }
        // Voice is already sending: the source is taken over without a new talk_start, and since
        // the source is now pressed, the AUTO timeout no longer ends it.
        if (src == Src.AUTO) {
            // Sendet bereits per Stimme: nur die Quelle übernehmen.
            src = from
            return updateMic()
        }
        src = from; updateMic()
        // Example press(300): capture starts and the buffer is emptied. Up to 50 packets gather
        // for 300 ms and startSending flushes them. A release before then cancels the commit, so
        // neither talk_start nor talk_end is sent.
        synchronized(buf) { buf.clear() }  // Vorlauf verwerfen
        if (commitDelayMs <= 0) commit() else main.postDelayed(commitRunnable, commitDelayMs)
    }

    private fun commit() {
        // Starts only if still pressed and not already sending.
        if (src == Src.BUTTON || src == Src.KEY) if (!sending) startSending()
    }

    fun release() {
        // Voice transmissions are not ended by a release.
        if (src != Src.BUTTON && src != Src.KEY) return
        endSending()
    }

    fun cancelPress() = release()

    val isPressed: Boolean get() = src == Src.BUTTON || src == Src.KEY

    fun settingsChanged() {
        // Ohne Freisprechen gibt es keine Leitung, außer im Dauerfunk.
        if (!AppState.prefs.handsFree && line && !permanent) closeLine()
        route.reapply()
        overlay?.resize()
        updateMic()
    }

    // ─── Hörfalle ─────────────────────────────────────────────────

    /** Wann jemand zuletzt bestätigt hat, uns zu hören. */
    private val heardAt = HashMap<String, Long>()
    /** Wer gerade telefoniert, mit Namen und Zeitpunkt der Meldung. */
    private val callAt = HashMap<String, Pair<String, Long>>()
    /**
     * 0 while not in talk; otherwise the time checking began, from which HEARD_MS without
     * confirmation counts as deaf. lastProbe limits probes to one per PROBE_MS, and warned
     * remembers the last quiet state.
     */
    private var checkSince = 0L
    private var lastProbe = 0L
    private var warned = false

    /**
     * Talk means online, in a room, and pressing, on a line or on an open channel.
     */
    private fun inTalk(t: TalkUi) =
        t.conn == Conn.ONLINE && t.roomId != null && (t.iTalk || t.line || t.open)

    private fun update(f: (TalkUi) -> TalkUi) {
        AppState.talk.value = f(AppState.talk.value)
        // Starts the hearing watch on the first change into talk. Later updates leave a running
        // watch alone.
        if (checkSince == 0L && inTalk(AppState.talk.value)) {
            checkSince = SystemClock.elapsedRealtime()
            lastProbe = 0L; main.removeCallbacks(hearTick); main.post(hearTick)
        }
    }

    private val hearTick = object : Runnable {
        // The loop ends once checkHearing resets checkSince to 0.
        override fun run() { checkHearing(); if (checkSince != 0L) main.postDelayed(this, HEAR_TICK_MS) }
    }

    /** Prüft, ob die anderen im Raum uns hören, und warnt sonst. */
    private fun checkHearing() {
        val t = AppState.talk.value
        val now = SystemClock.elapsedRealtime()
        // Leaving talk stops the watch and clears any deaf or calling display.
        if (!inTalk(t)) {
            checkSince = 0L; warned = false
            if (t.deaf || t.calling.isNotEmpty()) update { it.copy(deaf = false, calling = emptyList()) }
            return
        }
        if (now - lastProbe >= PROBE_MS) { lastProbe = now; send(JSONObject().put("t", "probe")) }
        val others = t.online - setOfNotNull(AppState.me.value?.id)
        val someone = others.any { (heardAt[it] ?: 0L).let { w -> now - w < HEARD_MS } }
        val ringing = others.mapNotNull { f ->
            callAt[f]?.takeIf { now - it.second < HEARD_MS }?.first
        }
        // Example: others are a and b, and a confirmed 1 s ago, so not deaf. With no confirmations
        // and checking started 3 s ago, 3000 > 2500 gives deaf. A fresh call report gives deaf at
        // once.
        val deaf = others.isNotEmpty() && !someone &&
            (ringing.isNotEmpty() || now - checkSince > HEARD_MS)
        if (deaf != t.deaf || ringing != t.calling)
            update { it.copy(deaf = deaf, calling = if (deaf) ringing else emptyList()) }
        // Nur beim Übergang in den stillen Zustand vibrieren.
        val quiet = deaf || others.isEmpty()
        if (quiet && !warned) vibrate(400)
        warned = quiet
    }

    private fun vibrate(ms: Long) {
        // Failures of the vibrator service are swallowed.
        runCatching {
            getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }

    /**
     * Uses wall-clock time, matching the server's quota "until" value.
     */
    private fun quotaReached() = System.currentTimeMillis() < quotaUntil

    // ─── Zustandsfeedback ─────────────────────────────────────────

    private fun startInForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Funk", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Zeigt an, dass der Funk eingeschaltet ist" }
        )
        // From API 30 the microphone type is declared along with media playback; earlier versions
        // declare media playback only.
        val type = if (Build.VERSION.SDK_INT >= 30)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        startForeground(NOTIFICATION_ID, buildNotification("Verbinde …"), type)
    }

    internal fun notifyState() {
        val t = AppState.talk.value
        val room = AppState.rooms.value.firstOrNull { it.id == t.roomId }?.name
        // The first match wins: while connecting, a current speaker is not shown.
        val text = when {
            t.conn == Conn.CONNECTING -> "Verbinde …"
            t.speakers.isNotEmpty() -> "${t.speakerNames} spricht"
            t.open -> "Dauerfunk: Kanal offen"
            t.line -> "Freisprechen: Leitung offen"
            room != null -> "Raum: $room"
            else -> "Kein Raum gewählt"
        }
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // Request codes 0, 1 and 2 keep the three pending intents apart.
        val open = PendingIntent.getActivity(this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, 1,
            Intent(this, TalkService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE)
        val b = Notification.Builder(this, CHANNEL)
            .setSmallIcon(de.lanrara.talk.R.drawable.ic_stat_talk)
            .setContentTitle("Funk aktiv")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
        // The notification is built fresh each time, so the hang-up action appears only while the
        // channel is open.
        if (AppState.talk.value.open) {
            val hang = PendingIntent.getService(this, 2,
                Intent(this, TalkService::class.java).setAction(ACTION_HANGUP),
                PendingIntent.FLAG_IMMUTABLE)
            b.addAction(Notification.Action.Builder(null, "Auflegen", hang).build())
        }
        b.addAction(Notification.Action.Builder(null, "Funk aus", stop).build())
        return b.build()
    }

    private inner class Listener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            main.post {
                // A socket replaced in the meantime is ignored, so a late open cannot reset the
                // newer connection.
                if (webSocket != ws) return@post
                backoffMs = 1_000L
                update { it.copy(conn = Conn.ONLINE) }
                joinSelected()
                AppState.refresh()
            }
        }
        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post {
                if (webSocket == ws) handle(JSONObject(text))
            }
        }
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Runs on the socket thread without a post. Frames shorter than 4 bytes are dropped,
            // and masking makes the slot 0–255, for example byte 0xFF gives 255 rather than −1.
            if (webSocket != ws || bytes.size < 4) return
            lastRemote = SystemClock.elapsedRealtime()
            // Das erste Byte wählt den Abspieler, der Rest ist Ton.
            playerFor(bytes[0].toInt() and 0xff).enqueue(bytes.substring(1).toByteArray())
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Answers the peer's close with 1000 to finish the handshake; onClosed then reports
            // the loss.
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            main.post {
                Log.i(TAG, "Verbindung geschlossen: $code $reason")
                lost(webSocket, code)
            }
        }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            main.post {
                Log.w(TAG, "Verbindung abgebrochen (${response?.code})", t)
                // HTTP 401 becomes 4001 so lost logs out; every other failure becomes 1006 and
                // reconnects.
                if (response?.code == 401) lost(webSocket, 4001) else lost(webSocket, 1006)
            }
        }
    }

    /** Nur für die aktuelle Verbindung. */
    private fun lost(webSocket: WebSocket, code: Int) {
        // Only the current socket counts. It is cleared before stopAll so later sends fail fast,
        // and 4001 logs out without scheduling a reconnect.
        if (webSocket != ws) return
        ws = null
        stopAll()
        // 4001: Anmeldung ungültig
        if (code == 4001) { AppState.logoutLocal(); return }
        scheduleReconnect()
    }
}
