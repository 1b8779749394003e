/*
 * Builds a two-stage room invitation dialog. First the user picks a link lifetime and whether the
 * link is single- or multi-use. A server call then creates the link, and the dialog switches to
 * showing it as a QR code with a share button. The `result` state decides which stage renders;
 * nothing resets it, so once set the dialog stays in the second stage. `shareLink` passes the
 * invitation text to the system chooser, and `qrBitmap` turns any string into a square
 * black-and-white bitmap.
 */
package de.lanrara.talk.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.Room
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each pair is a lifetime in minutes and its chip label, so 1440 minutes is one day and 10080 is
 * seven days.
 */
private val DURATIONS = listOf(
    15 to "15 Min", 60 to "1 Std", 1440 to "1 Tag", 10080 to "7 Tage",
)

@Composable
fun ShareRoomDialog(room: Room, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val run = rememberRunner()

    // Starts at 1440 so the one-day chip is preselected; a chip shows as selected only when its
    // minute value equals this exactly.
    var minutes by remember { mutableIntStateOf(1440) }
    var multi by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<Pair<String, Long>?>(null) } // url, expiresAt

    // Copied into a local so the null check can smart-cast, which a delegated var does not allow.
    val r = result
    if (r == null) {
        IconDialog(
            title = "„${room.name}“ teilen",
            content = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Wie lange gilt der Link?", style = MaterialTheme.typography.labelLarge)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DURATIONS.forEach { (min, label) ->
                            FilterChip(selected = minutes == min, onClick = { minutes = min }, label = { Text(label) })
                        }
                    }
                    SwitchRow(
                        "Mehrfach nutzbar",
                        if (multi) "Mehrere Personen können beitreten, bis er abläuft"
                        else "Nur die erste Person, die ihn öffnet, kommt rein",
                        multi, { multi = it },
                    )
                }
            },
            buttons = {
                DialogButton(onDismiss) { Text("Abbrechen") }
                DialogPrimary({
                    run {
                        // The first value of the returned pair is appended after "/j/" on the
                        // server address to form the URL; the second is later passed to Date, so
                        // it is read as epoch milliseconds. Assigning result triggers
                        // recomposition into the QR branch.
                        val created = AppState.api.createLink(room.id, minutes, multi)
                        result = "${AppState.prefs.server}/j/${created.first}" to created.second
                    }
                }) { Text("Link erzeugen") }
            },
        )
    } else {
        val (url, expiresAt) = r
        // Recomputed only when expiresAt changes, formatting day and month, the literal word "um",
        // then the 24-hour time.
        val validTo = remember(expiresAt) {
            SimpleDateFormat("dd.MM. 'um' HH:mm", Locale.GERMANY).format(Date(expiresAt))
        }
        // Encoded at 640 pixels and drawn in a 240dp box; keyed on url, so the encoding runs once
        // per link rather than on every recomposition.
        val qr = remember(url) { qrBitmap(url, 640) }
        IconDialog(
            title = "Einladung in „${room.name}“",
            content = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Image(
                        bitmap = qr, contentDescription = "QR-Code",
                        modifier = Modifier
                            .size(240.dp)
                            .background(Color.White, RoundedCornerShape(8.dp))
                            .padding(8.dp),
                    )
                    // multi still holds the value sent to createLink, because the switch that
                    // changes it is only shown in the first stage.
                    Text(
                        "Mit der Handy-Kamera scannen oder teilen. Gültig bis $validTo, ${if (multi) "mehrfach" else "einmal"} nutzbar.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            buttons = {
                DialogButton(onDismiss) { Text("Schließen") }
                DialogPrimary({ shareLink(ctx, room.name, url, validTo) }) { Text("Link teilen") }
            },
        )
    }
}

/**
 * Wraps a plain-text ACTION_SEND intent in a chooser so the user picks the target app; the message
 * carries the room name, URL and formatted expiry.
 */
private fun shareLink(ctx: Context, room: String, url: String, until: String) {
    val text = "Komm in meinen Funkraum „$room“ bei Talk: $url\n(gültig bis $until)"
    ctx.startActivity(
        Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
            "Einladung teilen",
        ),
    )
}

/** Renders [text] as a size×size QR code bitmap via ZXing. */
fun qrBitmap(text: String, size: Int): ImageBitmap {
    // A MARGIN of 1 keeps a one-module quiet zone, and ZXing scales the matrix up to size×size.
    val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    // Pixels are row-major, so index i maps to column i % size and row i / size; with size 640, i
    // = 641 gives column 1, row 1.
    val pixels = IntArray(size * size) { i ->
        if (m[i % size, i / size]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
    }
    return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888).asImageBitmap()
}
