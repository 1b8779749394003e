/*
 * Holds the fixed German texts of the sign-in, sign-up, code and server screens as top-level
 * composable lambdas, so every screen shares the same lambda instances.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.lanrara.talk.R
import de.lanrara.talk.data.ApiException
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.errorText

/**
 * Beschriftungen der Anmelde-, Registrierungs- und Code-Masken
 * sowie der Server-Einstellung.
 */

val EmailLabel: @Composable () -> Unit = { Text("E-Mail") }

/**
 * Plain () -> Unit labels like this fit a text field's label slot, while the RowScope receivers
 * below match the content slot of Material 3 buttons.
 */
val CodeLabel: @Composable () -> Unit = { Text("6-stelliger Code") }

/**
 * The RowScope receiver lets this value be passed directly as Button or TextButton content, though
 * the lambda itself never uses the scope.
 */
val SignInButtonLabel: @Composable RowScope.() -> Unit = { Text("Anmelden") }

val NewHereTextButtonLabel: @Composable RowScope.() -> Unit = { Text("Neu hier? Konto anlegen") }

val ForgotPasswordLabel: @Composable RowScope.() -> Unit = { Text("Passwort vergessen") }

val NameLabel: @Composable () -> Unit = { Text("Dein Name (sehen deine Kontakte)") }

/** Einzeilig, ohne Umbruch. */
val TermsLabel: @Composable RowScope.() -> Unit = { Text("Nutzungsbedingungen", softWrap = false, maxLines = 1) }

val CreateAccountButtonLabel: @Composable RowScope.() -> Unit = { Text("Konto anlegen") }

val HaveAccountLabel: @Composable RowScope.() -> Unit = { Text("Schon ein Konto? Anmelden") }

val ConfirmButtonLabel: @Composable RowScope.() -> Unit = { Text("Bestätigen") }

val ResendCodeLabel: @Composable RowScope.() -> Unit = { Text("Code erneut senden") }

/**
 * The three Zurück labels show identical text but are separate values, so each step's back action
 * can change its wording alone.
 */
val BackLabelAfterCode: @Composable RowScope.() -> Unit = { Text("Zurück") }

val SendCodeButtonLabel: @Composable RowScope.() -> Unit = { Text("Code senden") }

val BackLabelAfterSend: @Composable RowScope.() -> Unit = { Text("Zurück") }

val SaveAndSignInButtonLabel: @Composable RowScope.() -> Unit = { Text("Speichern und anmelden") }

val BackLabelAfterSave: @Composable RowScope.() -> Unit = { Text("Zurück") }

/**
 * Used together with ApplyButtonLabel for the server-address setting.
 */
val ServerAddressLabel: @Composable () -> Unit = { Text("Server-Adresse") }

val ApplyButtonLabel: @Composable RowScope.() -> Unit = { Text("Übernehmen") }

@Composable
fun LoginScreen() {
    val prefs = AppState.prefs
    val api = AppState.api
    // With no remembered address the screen starts in REGISTER, otherwise in LOGIN.
    var mode by remember { mutableStateOf(if (prefs.lastEmail.isEmpty()) Mode.REGISTER else Mode.LOGIN) }
    var email by remember { mutableStateOf(prefs.lastEmail) }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var accept by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var showServer by remember { mutableStateOf(false) }
    var server by remember { mutableStateOf(prefs.server) }
    val runner = rememberRunner()
    // This is collected as state, so the invitation hint appears or disappears as soon as a
    // pending join changes.
    val pendingJoin by AppState.pendingJoin.collectAsState()
    val ctx = LocalContext.current

    // Runs one auth request. It clears old messages and sets busy, which disables the action
    // buttons. The finally block re-enables them whether the request succeeds or fails.
    fun go(block: suspend () -> Unit) {
        error = null
        info = null
        busy = true
        runner {
            try {
                block()
            } catch (e: Exception) {
                // Registriert, aber noch nicht verifiziert → Code-Screen.
                if ((e as? ApiException)?.code == "email_not_verified") {
                    // The resend is wrapped in runCatching so that a failed resend still leads to
                    // the code screen instead of replacing the prompt with an error.
                    runCatching { api.resend(email.trim()) }
                    mode = Mode.VERIFY
                    info = "Bitte bestätige zuerst deine Adresse. Wir haben dir einen neuen Code geschickt."
                } else {
                    error = errorText(e)
                }
            } finally {
                busy = false
            }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(24.dp))
        Icon(
            painter = painterResource(R.drawable.ic_radio),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(64.dp),
        )
        Text("Talk", style = MaterialTheme.typography.headlineLarge)
        if (pendingJoin != null) {
            Text(
                "Du wurdest in einen Funkraum eingeladen. Nach der Anmeldung bist du direkt drin.",
                color = MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
            )
        }
        Text(
            when (mode) {
                Mode.LOGIN -> "Anmelden"
                Mode.REGISTER -> "Konto anlegen"
                Mode.VERIFY -> "Code aus der Mail eingeben"
                Mode.FORGOT -> "Passwort vergessen"
                Mode.RESET -> "Neues Passwort festlegen"
            },
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // These field lambdas all share the same state. An address typed in one mode carries over
        // when the mode changes.
        val emailField = @Composable {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("E-Mail") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        val passwordField = @Composable { label: String ->
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text(label) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        val codeField = @Composable {
            OutlinedTextField(
                value = code,
                onValueChange = { code = it.filter(Char::isDigit).take(6) },
                label = { Text("Code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                modifier = Modifier.fillMaxWidth(),
            )
        }

        when (mode) {
            Mode.LOGIN -> {
                emailField()
                passwordField("Passwort")
                Button(
                    onClick = { go { AppState.loggedInAs(api.login(email.trim(), password)) } },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Anmelden") }
                // Switching modes clears the error but keeps the typed address.
                TextButton(onClick = { mode = Mode.REGISTER; error = null }) { Text("Konto anlegen") }
                TextButton(onClick = { mode = Mode.FORGOT; error = null }) { Text("Passwort vergessen") }
            }
            Mode.REGISTER -> {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(40) },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                emailField()
                passwordField("Passwort (mind. 6 Zeichen)")
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = accept, onCheckedChange = { accept = it })
                    Text("Ich akzeptiere die", softWrap = false, maxLines = 1)
                    TextButton(onClick = { openUrl(ctx, termsUrl()) }) { Text("Nutzungsbedingungen") }
                }
                Button(
                    onClick = {
                        go {
                            api.register(email.trim(), password, name.trim())
                            // The address is stored only after registration succeeds. The next
                            // start therefore opens in LOGIN mode with this address filled in.
                            prefs.lastEmail = email.trim()
                            // Clearing the code keeps a stale code from enabling the confirm
                            // button right away.
                            code = ""
                            mode = Mode.VERIFY
                            info = "Wir haben dir einen Code geschickt."
                        }
                    },
                    enabled = !busy && accept,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Konto anlegen") }
                TextButton(onClick = { mode = Mode.LOGIN; error = null }) { Text("Anmelden") }
            }
            Mode.VERIFY -> {
                // The address is shown read-only because verify and resend both send this trimmed
                // address.
                Text(email.trim(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                codeField()
                Button(
                    onClick = { go { AppState.loggedInAs(api.verify(email.trim(), code)) } },
                    enabled = !busy && code.length == 6,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Bestätigen") }
                TextButton(
                    onClick = {
                        go {
                            api.resend(email.trim())
                            info = "Neuer Code unterwegs."
                        }
                    },
                    enabled = !busy,
                ) { Text("Code erneut senden") }
                TextButton(onClick = { mode = Mode.LOGIN; error = null }) { Text("Anmelden") }
            }
            Mode.FORGOT -> {
                emailField()
                Button(
                    onClick = {
                        go {
                            // The mode only switches to RESET if the request returns without
                            // throwing. On failure go() shows the error and the form stays as it
                            // is.
                            api.forgot(email.trim())
                            code = ""
                            // The RESET screen reuses the same password field for the new
                            // password. Clearing it keeps the old login attempt from being
                            // submitted as the new one.
                            password = ""
                            mode = Mode.RESET
                            info = "Wir haben dir einen Code geschickt."
                        }
                    },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Code anfordern") }
                TextButton(onClick = { mode = Mode.LOGIN; error = null }) { Text("Anmelden") }
            }
            Mode.RESET -> {
                // The reset request is tied to the address the code was requested for.
                Text(email.trim(), color = MaterialTheme.colorScheme.onSurfaceVariant)
                codeField()
                passwordField("Neues Passwort (mind. 6 Zeichen)")
                Button(
                    onClick = { go { AppState.loggedInAs(api.reset(email.trim(), code, password)) } },
                    enabled = !busy && code.length == 6,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Passwort speichern") }
                TextButton(onClick = { mode = Mode.LOGIN; error = null }) { Text("Anmelden") }
            }
        }

        // An info message and an error can both be set, because go() clears both only at the start
        // of a request.
        info?.let { Text(it, color = MaterialTheme.colorScheme.primary, textAlign = TextAlign.Center) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center) }

        Spacer(Modifier.height(24.dp))

        if (showServer) {
            OutlinedTextField(
                value = server,
                onValueChange = { server = it },
                label = { Text("Server") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                modifier = Modifier.fillMaxWidth(),
            )
            // Edits stay local to this screen until they are saved here to prefs.
            TextButton(onClick = {
                prefs.server = server
                showServer = false
            }) { Text("Speichern") }
        } else {
            TextButton(onClick = { showServer = true }) {
                Text(
                    "Server: " + prefs.server.removePrefix("https://"),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
