/*
 * Holds the app's outward links and two Compose dialogs built on IconDialog. The fixed imprint
 * link sits beside page links that are rebuilt from AppState.prefs.server on every call, so they
 * follow a changed server setting. Both dialogs send their buttons through openUrl or the share
 * chooser and then call the caller's close callback, so the caller decides when each dialog is
 * shown.
 */
package de.lanrara.talk.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import de.lanrara.talk.R
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.AppUpdate

const val DONATE_URL = "https://www.paypal.com/paypalme/beispielsoft"

// Das Impressum ist fest hinterlegt, Datenschutz und Nutzungsbedingungen kommen vom eingestellten Server.
const val IMPRESSUM_URL = "https://beispielsoft.example/impressum.html"
fun privacyUrl() = AppState.prefs.server + "/datenschutz.html"
fun termsUrl() = AppState.prefs.server + "/nutzungsbedingungen.html"

/** Öffnet eine URL im Browser; ein Fehler wird als Meldung gezeigt, kein Absturz. */
fun openUrl(ctx: Context, url: String) {
    // runCatching catches any exception thrown by startActivity, not only a missing handler, and
    // each failure shows the same message.
    runCatching {
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.onFailure { AppState.say("Kein Browser gefunden") }
}

/** Installierte Version (Code + Name). */
fun installedVersion(ctx: Context): Pair<Long, String> {
    // Flag 0 asks for no extra package details, and a lookup failure is not caught here, so it
    // reaches the caller.
    val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    // longVersionCode joins versionCode and versionCodeMajor, and a null versionName becomes "?",
    // so the name is never null.
    return info.longVersionCode to (info.versionName ?: "?")
}

/** Hinweisdialog zu einer neuen App-Version. */
@Composable
fun UpdateDialog(u: AppUpdate, onLater: () -> Unit) {
    // The context is read during composition because the click lambdas run outside it and cannot
    // read LocalContext themselves.
    val ctx = LocalContext.current
    // listOfNotNull drops the null that takeIf returns for blank notes, so only the install hint
    // remains, and otherwise the notes and hint are split by a blank line.
    IconDialog(
        title = "Neue Version ${u.versionName}",
        text = listOfNotNull(
            u.notes.takeIf { it.isNotBlank() },
            "Nach dem Herunterladen die Datei antippen und „Installieren“ wählen. " +
                "Deine Anmeldung und Einstellungen bleiben erhalten.",
        ).joinToString("\n\n"),
        buttons = {
            DialogButton(onLater) { Text("Später") }
            DialogPrimary(onClick = { openUrl(ctx, u.url); onLater() }) {
                // The download button opens the update link and then calls onLater, so the dialog
                // closes the same way as with "Später".
                Icon(Icons.Filled.Download, null); Spacer(Modifier.width(8.dp)); Text("Herunterladen")
            }
        },
    )
}

/** Unterstützungs-Dialog: PayPal-Link und App teilen. */
@Composable
fun SupportDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Uses the content slot rather than text, so the column can hold an image and buttons.
    IconDialog(
        title = "Talk unterstützen",
        content = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Scales the picture to fill a 110 dp square and clips it to a circle.
                Image(
                    painter = painterResource(R.drawable.sascha),
                    contentDescription = "Jonas Muster",
                    modifier = Modifier.size(110.dp).clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
                Text(
                    "Hilf mit, dass Talk kostenlos bleibt.",
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                Text(
                    "Talk wird von mir, Jonas Muster, allein entwickelt und betrieben. " +
                        "Die App soll für alle kostenlos bleiben, dafür bin ich auf deine " +
                        "Unterstützung angewiesen. Jeder Beitrag hilft, vielen Dank!",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // openUrl handles its own failure, so onDismiss runs whether or not a browser
                // opened.
                Button(
                    onClick = { openUrl(ctx, DONATE_URL); onDismiss() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Icon(Icons.Filled.Favorite, null); Spacer(Modifier.width(8.dp))
                    Text("Mit PayPal unterstützen")
                }
                // onDismiss runs only after shareApp returns.
                OutlinedButton(
                    onClick = {
                        shareApp(ctx); onDismiss()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Talk mit Freunden teilen") }
            }
        },
        buttons = { DialogButton(onDismiss) { Text("Schließen") } },
    )
}

private fun shareApp(ctx: Context) {
    val url = "${AppState.prefs.server}/app/lanrara-talk.apk"
    val text = "Talk – Walkie-Talkie fürs Handy von Beispielsoft: $url"
    // createChooser shows the picker with this title on every share instead of letting a default
    // app take the intent.
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            "Talk teilen",
        )
    )
}
