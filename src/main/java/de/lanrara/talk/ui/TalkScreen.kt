/*
 * Draws the talk screen and connects its controls to shared app state and the running talk
 * service. Status, rooms, the selected room and the own profile are collected from AppState flows,
 * and the button color, ring and status line are derived from them in fixed orders of precedence.
 * Presses on the big button go to a remembered TalkPointerHandler. Switching the radio on runs
 * through switchFunkOn, whose permission result calls it again. Each settings control writes its
 * value both to local Compose state and to AppState.prefs, then tells a running TalkService
 * through settingsChanged.
 */
package de.lanrara.talk.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import de.lanrara.talk.R
import de.lanrara.talk.audio.AudioRoute
import de.lanrara.talk.audio.Volume
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Conn
import de.lanrara.talk.talk.TalkService
import kotlin.math.roundToInt

/** Funk: der große Sprechknopf, der gewählte Raum und die Einstellungen zum Sprechen. */
@Composable
fun TalkScreen(onOpenRooms: () -> Unit) {
    val ctx = LocalContext.current
    // Kept as State objects rather than unwrapped values, because the pointer handler built once
    // below holds them and must read the current value at the moment of a press, not the value
    // from its first composition.
    val talk = AppState.talk.collectAsState()
    val paused = AppState.paused.collectAsState()
    val me by AppState.me.collectAsState()
    val rooms by AppState.rooms.collectAsState()
    val selected by AppState.selectedRoom.collectAsState()
    val t = talk.value

    // A MutableState for the same reason: the pointer handler reads it, while the hold switch
    // below writes it.
    val hold = remember { mutableStateOf(AppState.prefs.holdToTalk) }
    // These start from the stored prefs only on first composition; afterwards each switch handler
    // keeps state and prefs in step by writing both.
    var handsFree by remember { mutableStateOf(AppState.prefs.handsFree) }
    var dauerfunk by remember { mutableStateOf(AppState.prefs.dauerfunk) }
    var output by remember { mutableStateOf(AppState.prefs.output) }
    var outputMenu by remember { mutableStateOf(false) }
    // A MutableState rather than a delegated var, so switchFunkOn, which runs outside composition,
    // can set it to open the battery dialog.
    val showBatteryHint = remember { mutableStateOf(false) }
    var showLegend by remember { mutableStateOf(false) }
    var confirmOff by remember { mutableStateOf(false) }

    // Nach der Antwort auf die Rückfrage: mit Mikrofon einschalten.
    lateinit var permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>
    // The launcher is declared lateinit first because its result callback passes the launcher
    // itself to switchFunkOn. Once RECORD_AUDIO is granted, that second call passes the permission
    // check and starts the service. A denial or a missing entry leaves the radio off, and the
    // notification answer is not looked at.
    permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { res ->
        if (res[Manifest.permission.RECORD_AUDIO] == true) switchFunkOn(permLauncher, ctx, showBatteryHint)
    }
    // Remembered, so a recomposition (e.g. a new mic level) does not restart a running press.
    val pointer = remember(permLauncher) {
        // Keyed on the launcher, so a new handler is built only when the launcher instance
        // changes.
        TalkPointerHandler(hold, talk, paused, permLauncher, ctx, showBatteryHint)
    }

    /** Gibt eine gespeicherte Änderung an den laufenden Dienst. */
    fun changed() { TalkService.instance?.settingsChanged() }

    // Farben und Worte wie in der Legende.
    val notHeard = t.notHeard(me?.id)
    // The first match wins: a peer not hearing you beats your own sending, which beats someone
    // else speaking. Being online with a room and nobody talking gives Mint; any other connection
    // state, or no room, falls through to Grey.
    val color = when {
        notHeard -> AlarmRed
        t.iTalk -> TalkBlue
        t.speaker != null -> TalkAmber
        t.conn == Conn.ONLINE && t.roomId != null -> Mint
        else -> Grey
    }
    // Only while notHeard does the alpha swing from 1 to 0.25 and back, 600 ms each way; otherwise
    // it stays 1, so neither the fill nor the ring fades.
    val blink = if (notHeard) rememberInfiniteTransition(label = "alarm").animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "blink",
    ).value else 1f
    // Because blink is 1 unless notHeard, a call in progress shows a solid red ring, which only
    // blinks when the peer also does not hear you. An open line or conversation gets a blue ring
    // only while you are not sending yourself.
    val ring = when {
        t.calling.isNotEmpty() -> AlarmRed.copy(alpha = blink)
        (t.line || t.open) && !t.iTalk && !notHeard -> TalkBlue
        else -> null
    }
    // Uses the same first-match order as the colors, with the connection and pause checks placed
    // before the room check, so with conn OFF the switch-on hint shows even when paused is true. A
    // calling list of A and B reads "A, B telefoniert gerade", since joinToString separates with a
    // comma and a space.
    val status = when {
        t.calling.isNotEmpty() -> t.calling.joinToString() + " telefoniert gerade"
        notHeard -> "Der andere hört dich nicht"
        t.iTalk -> "Du sendest"
        t.speaker != null -> "${t.speakerNames} spricht"
        t.conn == Conn.OFF -> "Funk aus: tippen zum Einschalten"
        t.conn == Conn.CONNECTING -> "Verbinde …"
        paused.value -> "Du bist inaktiv: tippen zum Fortsetzen"
        t.roomId == null -> "Kein Raum gewählt"
        t.open -> "Gespräch offen"
        hold.value -> "Halten zum Sprechen"
        else -> "Tippen zum Sprechen"
    }
    // Null when nothing is selected or the selected id is not in the current list; the header then
    // shows the no-room text.
    val roomName = rooms.firstOrNull { it.id == selected }?.name

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onOpenRooms, modifier = Modifier.weight(1f)) {
                Text(roomName?.let { "Raum: $it" } ?: "Kein Raum gewählt", style = MaterialTheme.typography.titleMedium)
            }
            RoundIcon(R.drawable.ic_info, "Legende", { showLegend = true })
            // The power button appears only while the connection is not OFF, and it opens a
            // confirmation instead of stopping at once.
            if (t.conn != Conn.OFF) {
                Spacer(Modifier.width(8.dp))
                RoundIcon(R.drawable.ic_power, "Funk ausschalten", { confirmOff = true })
            }
        }

        // Der große Sprechknopf.
        var button = Modifier.size(200.dp)
        // The ring is added only when there is one, so the button keeps its 200 dp size either
        // way.
        if (ring != null) button = button.border(8.dp, ring, CircleShape)
        // pointerInput is keyed on Unit, so recompositions never restart the gesture coroutine;
        // the remembered handler carries the press logic.
        Box(
            button
                .padding(4.dp)
                .background(color.copy(alpha = blink), CircleShape)
                .pointerInput(Unit, pointer),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(R.drawable.ic_mic),
                contentDescription = "Sprechen",
                tint = Color(0xFF121314),
                modifier = Modifier.size(80.dp),
            )
        }
        Text(status, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        // The level bar shows only while capturing; its progress lambda reads t.level each time it
        // draws.
        if (t.capturing) LinearProgressIndicator(progress = { t.level }, modifier = Modifier.width(200.dp))
        // Hang-up is offered only while a conversation is open, and it does nothing if no service
        // instance exists.
        if (t.open) OutlinedButton(onClick = { TalkService.instance?.hangup() }, content = hangUpButtonContent)

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle("Sprechen")
                SwitchRow(
                    label = "Halten zum Sprechen",
                    description = "Aus: Tippen schaltet das Senden ein, erneutes Tippen aus",
                    checked = hold.value,
                ) {
                    // Turning hold on clears dauerfunk in both state and prefs; turning it off
                    // changes nothing else.
                    hold.value = it
                    AppState.prefs.holdToTalk = it
                    // Dauerfunk schließt die beiden anderen Arten aus.
                    if (it) { dauerfunk = false; AppState.prefs.dauerfunk = false }
                    changed()
                }
                SwitchRow(
                    label = "Freisprechen",
                    description = "Spricht jemand, öffnet sich die Leitung und deine Stimme sendet ohne Taste",
                    checked = handsFree,
                ) {
                    handsFree = it
                    AppState.prefs.handsFree = it
                    if (it) { dauerfunk = false; AppState.prefs.dauerfunk = false }
                    changed()
                }
                SwitchRow(
                    label = "Dauerfunk",
                    description = "Spricht jemand, bleibt der Kanal offen, bis jemand auflegt",
                    checked = dauerfunk,
                ) {
                    // Dauerfunk excludes both other modes, so switching it on clears hold and
                    // handsFree. For example, with hold and handsFree on, enabling dauerfunk
                    // leaves only dauerfunk on. Enabling hold after that clears dauerfunk again
                    // but keeps handsFree off.
                    dauerfunk = it
                    AppState.prefs.dauerfunk = it
                    if (it) {
                        hold.value = false; AppState.prefs.holdToTalk = false
                        handsFree = false; AppState.prefs.handsFree = false
                    }
                    changed()
                }

                // The Box anchors the dropdown to the clickable row.
                Box {
                    Row(
                        Modifier.fillMaxWidth().clickable { outputMenu = true },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Ausgabe", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                AudioRoute.labelOf(output),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Icon(painterResource(R.drawable.ic_expand_more), contentDescription = null)
                    }
                    DropdownMenu(expanded = outputMenu, onDismissRequest = { outputMenu = false }) {
                        // The choices come from AudioRoute.available each time the menu composes.
                        // Picking one stores its key, closes the menu and notifies the service.
                        for (o in AudioRoute.available(ctx)) {
                            DropdownMenuItem(text = { Text(o.label) }, onClick = {
                                output = o.key
                                AppState.prefs.output = o.key
                                outputMenu = false
                                changed()
                            })
                        }
                    }
                }

                // Gains are stored as whole percent and handed to Volume as a factor, so 80
                // becomes 0.8 and 150 becomes 1.5. The initial value is read from prefs when the
                // slider first composes.
                GainSlider("Mikrofon", AppState.prefs.micGain) {
                    AppState.prefs.micGain = it; Volume.mic = it / 100f; changed()
                }
                GainSlider("Empfang", AppState.prefs.rxGain) {
                    AppState.prefs.rxGain = it; Volume.rx = it / 100f; changed()
                }
            }
        }
    }

    if (showLegend) {
        IconDialog(
            title = "Was die Farben bedeuten",
            content = legendContent,
            buttons = { DialogPrimary(onClick = { showLegend = false }, content = doneDialogButtonContent) },
        )
    }

    // Confirming closes the dialog and then stops the service; cancel only closes it.
    if (confirmOff) {
        IconDialog(
            title = "Funk ausschalten?",
            text = "Du hörst dann niemanden mehr und bist nicht erreichbar.",
            buttons = {
                DialogButton(onClick = { confirmOff = false }, content = cancelDialogButtonContent)
                DialogPrimary(
                    onClick = { confirmOff = false; TalkService.stop(ctx) },
                    danger = true,
                    content = powerOffDialogButtonContent,
                )
            },
        )
    }

    // Both buttons close the hint; only the primary one opens the system battery request.
    if (showBatteryHint.value) {
        IconDialog(
            title = "Akku-Einschränkung",
            text = "Damit das System den Funk im Hintergrund nicht beendet, nimm Talk von der Akku-Optimierung aus.",
            buttons = {
                DialogButton(onClick = { showBatteryHint.value = false }, content = laterDialogButtonContent)
                DialogPrimary(
                    onClick = { showBatteryHint.value = false; openBatterySettings(ctx) },
                    content = setDialogButtonContent,
                )
            },
        )
    }
}

/** Verstärkung in Prozent (100 = unverändert), gespeichert erst am Ende des Ziehens. */
@Composable
private fun GainSlider(label: String, initial: Int, save: (Int) -> Unit) {
    // The slider keeps its own float while dragging. initial is read only on first composition, so
    // a different initial passed later to the same slot is not shown.
    var v by remember { mutableFloatStateOf(initial.toFloat()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(painterResource(R.drawable.ic_volume), contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("$label: ${v.roundToInt()} %", style = MaterialTheme.typography.bodyLarge)
    }
    // The range runs from 50 to 200 percent. save receives the rounded value only when the drag
    // ends, so dragging to 123.6 stores 124 and intermediate positions are never saved.
    Slider(value = v, onValueChange = { v = it }, valueRange = 50f..200f, onValueChangeFinished = { save(v.roundToInt()) })
}

/**
 * Schaltet den Funk ein, sobald das Mikrofon erlaubt ist, sonst fragt es danach (ab Android 13
 * auch nach Benachrichtigungen). Würde die Akku-Optimierung den Dienst beenden, kommt der Hinweis.
 */
internal fun switchFunkOn(
    permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    ctx: Context,
    showBatteryHint: MutableState<Boolean>,
) {
    // Without microphone permission the service is not started here; the launcher callback in
    // TalkScreen calls this function again after a grant.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        // Notification permission is a runtime permission only from API 33 on, so older devices
        // are asked for the microphone alone.
        val perms = if (Build.VERSION.SDK_INT >= 33)
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        else arrayOf(Manifest.permission.RECORD_AUDIO)
        // Returning the launch call ends the function without starting the service or checking the
        // battery.
        return permLauncher.launch(perms)
    }
    // The battery check runs after the start, so the radio is already running even if the user
    // puts the hint off.
    TalkService.start(ctx)
    if (!ctx.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(ctx.packageName))
        showBatteryHint.value = true
}

/** Öffnet die Systemfrage, Talk von der Akku-Optimierung auszunehmen. */
fun openBatterySettings(context: Context) {
    // The package: URI names this app, so the system asks about exempting this app specifically.
    context.startActivity(
        Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + context.packageName),
        ),
    )
}
