/*
 * Builds the settings screen as one scrolling column of cards, plus four dialogs: learning a send
 * key, renaming, changing the password and deleting the account. Values held in AppState flows
 * (me, pttKeys, learnKey) are collected, so the screen redraws when they change. Beeps, hold time
 * and overlay size are copied from AppState.prefs into local state once and written back only on
 * user action. Each dialog is driven by a remembered flag that a card button sets and the dialog
 * clears. Every call that takes api is handed to the runner from rememberRunner rather than made
 * directly in a click handler.
 */
package de.lanrara.talk.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.InputChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import de.lanrara.talk.R
import de.lanrara.talk.data.AppState
import de.lanrara.talk.talk.TalkService
import kotlin.math.roundToInt

/** Einstellungen: Profil, Funk, Zubehör (Taste lernen), Über, Abmelden, Konto löschen. */
@Composable
fun SettingsScreen() {
    // Used both to start system settings activities and as an argument to the helpers for battery
    // settings, URLs, update checks, logout and account deletion.
    val context = LocalContext.current
    val me by AppState.me.collectAsState()
    val api = AppState.api
    // Blocks passed to run below receive the API calls. Statements after a call in the same block,
    // such as closing a dialog, are reached only if that call returns normally.
    val run = rememberRunner()

    // These three flags decide which of the dialogs at the end of this function is composed.
    // Setting one to true opens it, and its buttons set it back to false.
    var editingName by remember { mutableStateOf(false) }
    var changingPassword by remember { mutableStateOf(false) }
    var confirmDelete by remember { mutableStateOf(false) }
    // The three settings are seeded from prefs only on first composition. A later change to prefs
    // made elsewhere is not picked up while this screen stays composed.
    var beeps by remember { mutableStateOf(AppState.prefs.beeps) }
    var holdSec by remember { mutableFloatStateOf(AppState.prefs.lineHoldSec.toFloat()) }
    var sizeDp by remember { mutableFloatStateOf(AppState.prefs.overlaySize.toFloat()) }
    // When learnKey turns true, the learning dialog appears. Whatever sets it back to false closes
    // that dialog again.
    val pttKeys by AppState.pttKeys.collectAsState()
    val learning by AppState.learnKey.collectAsState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // When me is still null, both text lines show empty strings rather than placeholders.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle("Profil")
                Text(me?.name ?: "", style = MaterialTheme.typography.titleLarge)
                Text(me?.email ?: "", color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = { editingName = true }) { Text("Name ändern") }
                // The switch keeps no local state: its position comes only from me, and is false
                // while me is null. Toggling it does not move it until AppState.me emits a value
                // with the new flag.
                SwitchRow(
                    label = "Auffindbar",
                    description = "Andere können dich über deine genaue E-Mail-Adresse finden und anfragen",
                    checked = me?.discoverable ?: false,
                ) { v -> run { updateProfileFlag(api, v) } }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle("Funk")
                SwitchRow(
                    label = "Signaltöne",
                    description = "Piep beim Senden, „belegt“ und am Ende einer Durchsage",
                    checked = beeps,
                ) {
                    // Both assignments are needed. The local state flips the switch immediately,
                    // and the prefs write persists the choice.
                    beeps = it
                    AppState.prefs.beeps = it
                }
                // The label rounds on every recomposition, so it updates live while the slider is
                // dragged, before the value is saved.
                Text(
                    "Freisprechen: Leitung schließt nach ${holdSec.roundToInt()} s Stille",
                    style = MaterialTheme.typography.bodyLarge,
                )
                // With 26 steps between 3 and 30 there are 28 positions, one per whole second, so
                // the thumb snaps to 3, 4, … 30. The value is stored only when the drag ends, as
                // an Int, e.g. 12.0 becomes 12.
                Slider(
                    value = holdSec,
                    onValueChange = { holdSec = it },
                    valueRange = 3f..30f,
                    steps = 26,
                    onValueChangeFinished = {
                        AppState.prefs.lineHoldSec = holdSec.roundToInt()
                    },
                )

                Text("Größe des Knopfs über anderen Apps", style = MaterialTheme.typography.bodyLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This slider has no steps, so the value is continuous and rounded only on
                    // release, e.g. 67.6 becomes 68. The running TalkService, if any, is told to
                    // reload its settings. When no instance exists, the safe call skips that and
                    // the new size is only stored.
                    Slider(
                        value = sizeDp,
                        onValueChange = { sizeDp = it },
                        valueRange = 44f..120f,
                        modifier = Modifier.weight(1f),
                        onValueChangeFinished = {
                            AppState.prefs.overlaySize = sizeDp.roundToInt()
                            TalkService.instance?.settingsChanged()
                        },
                    )
                    // The preview frame is fixed at 120 dp, the slider's maximum. The circle can
                    // therefore grow to full size without shifting the row's layout.
                    Box(
                        Modifier.padding(start = 12.dp).size(120.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The preview circle is sized straight from the unsaved slider value, so
                        // it tracks the thumb during a drag.
                        Box(
                            Modifier
                                .size(sizeDp.dp)
                                .background(Mint, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The icon scales with the circle at 45 percent of its diameter, e.g.
                            // 19.8 dp at the 44 dp minimum and 54 dp at the 120 dp maximum.
                            Icon(
                                painterResource(R.drawable.ic_mic),
                                contentDescription = null,
                                tint = Color(0xFF121314),
                                modifier = Modifier.size(sizeDp.dp * 0.45f),
                            )
                        }
                    }
                }

                // Zubehör: Taste anlernen
                Text("Sendetasten", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Taste am Kopfhörer oder an der Bluetooth-Fernbedienung: " +
                        "kurz drücken = senden bis zum nächsten Druck oder einer Sprechpause, " +
                        "lang halten = senden, solange gehalten.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // One chip per learned key, labelled by AppState.keyName. Every chip is shown as
                // selected, and tapping anywhere on it, not just the close icon, removes the key
                // through forgetKey.
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (key in pttKeys) {
                        InputChip(
                            selected = true,
                            onClick = { AppState.forgetKey(key) },
                            label = { Text(AppState.keyName(key)) },
                            trailingIcon = {
                                Icon(
                                    Icons.Default.Close,
                                    contentDescription = "Entfernen",
                                    modifier = Modifier.size(16.dp),
                                )
                            },
                        )
                    }
                }
                // Learning needs a running TalkService instance. Without one, only a message is
                // shown through AppState.say and learnKey is left untouched, so the learning
                // dialog does not open.
                OutlinedButton(
                    onClick = {
                        if (TalkService.instance == null) AppState.say("Zuerst den Funk einschalten")
                        else AppState.learnKey.value = true
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Taste anlernen") }

                // Bedienung über dem Bildschirm & zuverlässiger Hintergrundbetrieb
                OutlinedButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + context.packageName),
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The overlay permission is checked only when this text recomposes. After the
                    // user returns from the system screen, the label changes only once something
                    // triggers a recomposition.
                    Text(
                        if (Settings.canDrawOverlays(context)) "Über anderen Apps: erlaubt"
                        else "Über anderen Apps erlauben",
                    )
                }
                OutlinedButton(
                    onClick = { openBatterySettings(context) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Akku-Einschränkung aufheben") }
                // Opens the system details page for this package, where the autostart and battery
                // options mentioned in the note below can be reached.
                OutlinedButton(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + context.packageName),
                            ),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("App-Informationen (z. B. Autostart)") }
                Text(
                    "Auf Xiaomi-Handys: in den App-Einstellungen „Autostart“ einschalten " +
                        "und Akku auf „Keine Einschränkungen“ stellen, sonst beendet das System " +
                        "den Funk im Hintergrund.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle("Konto")
                TextButton(onClick = { changingPassword = true }) { Text("Passwort ändern") }
                // Logging out goes through the runner with both context and api, unlike deletion,
                // which first waits for a password in its dialog.
                TextButton(onClick = { run { logoutAndStop(context, api) } }) { Text("Abmelden") }
                TextButton(onClick = { confirmDelete = true }) {
                    Text("Konto löschen", color = MaterialTheme.colorScheme.error)
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SectionTitle("Über Talk")
                Text("Talk 0.18", style = MaterialTheme.typography.titleMedium)
                Text(
                    "Walkie-Talkie von Nordfunk, entwickelt von Max Mustermann. " +
                        "Sprache wird live übertragen und nirgends gespeichert.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The update check is handed to the runner, while the links below open directly
                // from the click handler.
                TextButton(onClick = { run { checkAppUpdate(context) } }) { Text("Nach Updates suchen") }
                TextButton(onClick = { openUrl(context, privacyUrl()) }) { Text("Datenschutz") }
                TextButton(onClick = { openUrl(context, termsUrl()) }) { Text("Nutzungsbedingungen") }
                TextButton(onClick = { openUrl(context, "https://nordfunk.example/impressum.html") }) { Text("Impressum") }
                TextButton(onClick = { openUrl(context, "https://nordfunk.example") }) { Text("nordfunk.example") }
                Text(
                    "Server: " + AppState.prefs.server.removePrefix("https://"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Taste-anlernen-Dialog
    if (learning) {
        // It stays open for as long as learnKey is true; its "Abbrechen" ends learning.
        IconDialog(
            title = "Taste anlernen",
            text = "Drücke jetzt die Taste am Kopfhörer oder an der Fernbedienung.",
            buttons = ComposableSingletonsSettingsScreen.LearnKeyCancelButton,
        )
    }

    // The name field state is remembered inside the if, so it leaves composition when the dialog
    // closes. Each opening starts again from the current name in me. Input is cut to 40 characters
    // as typed, and Save stays disabled for blank text, including spaces only.
    if (editingName) {
        var name by remember { mutableStateOf(me?.name ?: "") }
        IconDialog(
            title = "Name ändern",
            content = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    label = { Text("Name") },
                    singleLine = true,
                )
            },
            buttons = {
                DialogButton(onClick = { editingName = false }) { Text("Abbrechen") }
                DialogPrimary(
                    onClick = {
                        run {
                            // The dialog closes only after setName returns. If the call throws,
                            // the block stops and the dialog stays open with the typed name.
                            setName(api, name)
                            editingName = false
                        }
                    },
                    enabled = name.isNotBlank(),
                ) { Text("Speichern") }
            },
        )
    }

    // Both fields reset on each opening, for the same reason as the name field. Save is enabled
    // once the new password has at least 6 characters; the old password field is not checked
    // before sending.
    if (changingPassword) {
        var oldP by remember { mutableStateOf("") }
        var newP by remember { mutableStateOf("") }
        IconDialog(
            title = "Passwort ändern",
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = oldP, onValueChange = { oldP = it }, label = { Text("Altes Passwort") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    OutlinedTextField(
                        value = newP, onValueChange = { newP = it }, label = { Text("Neues Passwort") },
                        singleLine = true, visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                }
            },
            buttons = {
                DialogButton(onClick = { changingPassword = false }) { Text("Abbrechen") }
                DialogPrimary(
                    onClick = {
                        run {
                            // The flag is cleared only after changePassword returns normally, so
                            // an exception leaves the dialog open with both fields filled.
                            changePassword(api, oldP, newP)
                            changingPassword = false
                        }
                    },
                    enabled = newP.length >= 6,
                ) { Text("Speichern") }
            },
        )
    }

    // The password field starts empty on every opening, and Delete stays disabled until at least
    // one character is entered.
    if (confirmDelete) {
        var pw by remember { mutableStateOf("") }
        IconDialog(
            title = "Konto löschen?",
            text = "Kontakte und Räume werden entfernt. Das lässt sich nicht rückgängig machen.",
            content = {
                OutlinedTextField(
                    value = pw, onValueChange = { pw = it }, label = { Text("Passwort zur Bestätigung") },
                    singleLine = true, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                )
            },
            buttons = {
                DialogButton(onClick = { confirmDelete = false }) { Text("Abbrechen") }
                DialogPrimary(
                    onClick = {
                        run {
                            // Context is passed along with the password, and the dialog closes
                            // only after deleteAccount returns normally.
                            deleteAccount(api, context, pw)
                            confirmDelete = false
                        }
                    },
                    enabled = pw.isNotEmpty(),
                    danger = true,
                ) { Text("Löschen") }
            },
        )
    }
}
