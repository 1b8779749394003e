/*
 * Holds the fixed German texts of the sign-in, sign-up, code and server screens as top-level
 * composable lambdas, so every screen shares the same lambda instances.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
