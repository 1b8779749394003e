/*
 * Routes voice input and output to the device chosen in settings while at least one user holds the
 * route. hold() keeps a set of tags. The first holder switches the audio mode to
 * MODE_IN_COMMUNICATION and applies the route. When the last holder lets go, the route is cleared
 * after RELEASE_MS unless someone holds it again first. Device add/remove callbacks and reapply()
 * rerun apply() while the route is active, and the companion turns devices into keys, lists them
 * for settings and resolves the preference to one key.
 */
package de.lanrara.talk.audio

import android.content.Context
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Output

/**
 * Steuert, über welches Gerät Sprache aufgenommen und wiedergegeben wird (Auswahl
 * in den Einstellungen).
 */
class AudioRoute(context: Context) {
    private val am = context.getSystemService(AudioManager::class.java)
    /**
     * Main-looper handler: hold, reapply, the delayed release and the device callbacks all run
     * through it, so these paths change users and active on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Holds the tags that currently hold the route; holding twice with the same tag counts once.
     */
    private val users = HashSet<String>()
    private var active = false
    /**
     * Records whether MODE_IN_COMMUNICATION was already set by someone else when this route became
     * active.
     */
    private var foreignComm = false

    // Gerät ab/an → Route neu setzen
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            if (active) apply()
        }
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            if (active) apply()
        }
    }

    init {
        am.registerAudioDeviceCallback(deviceCallback, main)
    }

    // Verzögertes Freigeben, sobald niemand die Route mehr hält
    private val off = Runnable {
        // Restores the device and MODE_NORMAL only if nobody holds the route when the delay ends.
        if (users.isEmpty() && active) {
            active = false
            clear()
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    // Route pro Tag halten oder loslassen; der letzte Loslasser gibt sie nach
    // RELEASE_MS frei
    fun hold(tag: String, on: Boolean) {
        // Posted to the main thread, so it runs in order with the device callbacks and the delayed
        // release.
        main.post {
            if (on) users.add(tag) else users.remove(tag)
            // Every change cancels a pending release. Example: the last tag lets go at 0 s and
            // schedules release for 3 s. A new hold at 2 s cancels it, and because active is still
            // true the current route stays without being applied again.
            main.removeCallbacks(off)
            if (users.isEmpty()) {
                if (active) main.postDelayed(off, RELEASE_MS)
            } else if (!active) {
                // The mode is read before it is changed, so otherCall can tell this route's
                // communication mode from a foreign one.
                foreignComm = am.mode == AudioManager.MODE_IN_COMMUNICATION
                active = true
                am.mode = AudioManager.MODE_IN_COMMUNICATION
                apply()
            }
        }
    }

    // Telefonie/Call-Stack einer anderen App läuft
    fun otherCall(): Boolean {
        val mode = am.mode
        if (mode == AudioManager.MODE_IN_CALL ||
            mode == AudioManager.MODE_CALL_SCREENING) return true
        if (Build.VERSION.SDK_INT >= 31 &&
            (mode == AudioManager.MODE_CALL_REDIRECT || mode == AudioManager.MODE_COMMUNICATION_REDIRECT)
        ) return true
        // MODE_IN_COMMUNICATION zählt nur, wenn er nicht von uns gesetzt wurde
        return mode == AudioManager.MODE_IN_COMMUNICATION && (!active || foreignComm)
    }

    // Auswahl geändert: Route sofort neu setzen, falls gerade Sprache anliegt
    fun reapply() {
        main.post { if (active) apply() }
    }

    /**
     * Runs on the calling thread, not through the handler, and also stops the device callbacks.
     */
    fun release() {
        main.removeCallbacks(off)
        am.unregisterAudioDeviceCallback(deviceCallback)
        if (active) {
            active = false
            clear()
            am.mode = AudioManager.MODE_NORMAL
        }
    }

    private fun apply() {
        // The preference is resolved against the outputs present now, so a chosen device that is
        // gone falls back as resolve describes.
        val pref = AppState.prefs.output
        val key = resolve(pref, available(am))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Leaves the route unchanged when no communication device matches the key or when the
            // match is already the active device.
            val dev = am.availableCommunicationDevices.firstOrNull { keyOf(it) == key } ?: return
            if (am.communicationDevice?.id == dev.id) return
            am.setCommunicationDevice(dev)
        } else {
            legacy(key)
        }
    }

    /**
     * Pre-S path: any "bt:" key turns on SCO regardless of which headset it names. Other keys stop
     * SCO, and only "speaker" turns the speakerphone on, so "earpiece" and "wired" both leave it
     * off.
     */
    private fun legacy(key: String) {
        if (key.startsWith("bt:")) {
            am.isSpeakerphoneOn = false
            @Suppress("DEPRECATION") am.startBluetoothSco()
            am.isBluetoothScoOn = true
        } else {
            if (am.isBluetoothScoOn) {
                am.isBluetoothScoOn = false
                @Suppress("DEPRECATION") am.stopBluetoothSco()
            }
            am.isSpeakerphoneOn = key == "speaker"
        }
    }

    private fun clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            am.clearCommunicationDevice()
        } else {
            if (am.isBluetoothScoOn) {
                am.isBluetoothScoOn = false
                @Suppress("DEPRECATION") am.stopBluetoothSco()
            }
            am.isSpeakerphoneOn = false
        }
    }

    companion object {
        private const val RELEASE_MS = 3000L  // ~3 s Nachhang

        /** Schlüssel pro Gerätetyp, Bluetooth per Produktname */
        private fun keyOf(d: AudioDeviceInfo): String? = when (d.type) {
            AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
            AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET -> "wired"
            // Bluetooth devices are keyed by product name, so two headsets with the same name
            // share one key.
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET -> "bt:" + d.productName
            else -> null
        }

        private fun label(key: String) = when (key) {
            "auto" -> "Automatisch"
            "speaker" -> "Handy-Lautsprecher"
            "earpiece" -> "Ohrmuschel"
            "wired" -> "Kopfhörer (Kabel)"
            else -> "Bluetooth: " + key.removePrefix("bt:")
        }

        /** Wählbare Ausgänge, "auto" zuerst */
        fun available(am: AudioManager): List<Output> {
            // From API 31 only communication devices are listed; below that, all outputs are
            // listed and "earpiece" is added without checking.
            val devices = if (Build.VERSION.SDK_INT >= 31) am.availableCommunicationDevices
                else am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList()
            val keys = devices.mapNotNull { keyOf(it) }.toMutableSet()
            if (Build.VERSION.SDK_INT < 31) keys += "earpiece"
            // sortedBy is stable and the set keeps insertion order, so equal ranks stay in device
            // order. Example: speaker, earpiece, bt:X becomes auto, bt:X, speaker, earpiece.
            val sorted = keys.sortedBy {  // BT zuerst, dann Kabel, Lautsprecher, Rest
                when {
                    it.startsWith("bt:") -> 0
                    it == "wired" -> 1
                    it == "speaker" -> 2
                    else -> 3
                }
            }
            return (listOf("auto") + sorted).map { Output(it, label(it)) }
        }

        fun available(context: Context): List<Output> =
            available(context.getSystemService(AudioManager::class.java))

        /** "auto" → Bluetooth > Kabel > Lautsprecher, sonst der gewählte Schlüssel falls präsent */
        fun resolve(pref: String, outputs: List<Output>): String {
            val keys = outputs.map { it.key }
            // "auto" or an absent choice falls back. Example: pref "bt:Headset" with keys auto,
            // wired, speaker gives "wired". With no Bluetooth or wired device the result is
            // "speaker", so the fallback never picks "earpiece".
            if (pref != "auto" && pref in keys) return pref
            return keys.firstOrNull { it.startsWith("bt:") }
                ?: keys.firstOrNull { it == "wired" }
                ?: "speaker"
        }

        fun labelOf(key: String) = label(key)
    }
}
