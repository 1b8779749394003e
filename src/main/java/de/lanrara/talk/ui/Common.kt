/*
 * Shared Compose building blocks for the talk screens: a launcher that runs suspend work and
 * reports its exceptions through AppState.say, icon buttons, status dots, titles, dialog parts,
 * one-line text, a labelled switch and a blinking legend row. None of them keeps its own state
 * except the coroutine scope in rememberRunner and the running transition in LegendRow. Callers
 * pass values in and receive changes through callbacks. IconDialog places its buttons slot in a
 * spaced row, and DialogButton and DialogPrimary fit into it because both take RowScope content.
 */
package de.lanrara.talk.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.errorText
import kotlinx.coroutines.launch

/** Runs a suspending action in the composition scope, turning errors into user-visible messages. */
@Composable
fun rememberRunner(): (suspend () -> Unit) -> Unit {
    // The scope belongs to this composition, so coroutines it launched are cancelled when the
    // caller leaves the composition.
    val scope = rememberCoroutineScope()
    // Keying remember on scope hands out the same lambda on every recomposition. Each call
    // launches its own coroutine, so two quick calls run at the same time. Only Exception
    // subclasses are caught and shown.
    return remember(scope) { { block: suspend () -> Unit -> scope.launch { try { block() } catch (e: Exception) { AppState.say(errorText(e)) } } } }
}

@Composable
fun RoundIcon(icon: Int, label: String, onClick: () -> Unit, tint: Color? = null) {
    // The label doubles as the icon's content description. A null tint falls back to onSurface.
    FilledTonalIconButton(onClick = onClick) {
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            tint = tint ?: MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun StatusDot(online: Boolean, listening: Boolean = false, size: Int = 10) {
    // The order decides the colour: listening wins even when online is false, and only a dot that
    // is neither listening nor online turns faded grey.
    val color = when {
        listening -> Color(0xFF34D399)
        online -> Mint.copy(alpha = 0.5f)
        else -> Grey.copy(alpha = 0.5f)
    }
    // size counts in dp, so the default 10 draws a 10dp circle.
    Box(Modifier.size(size.dp).background(color, CircleShape))
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}

/** Dialog with a title, optional text and content, and its buttons in a row at the end. It closes only through its buttons. */
@Composable
fun IconDialog(
    title: String,
    text: String? = null,
    content: (@Composable () -> Unit)? = null,
    buttons: @Composable RowScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text(title) },
        text = if (text == null && content == null) null else {
            {
                // When both are given, the text sits above the content with 12dp between them.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    text?.let { Text(it) }
                    content?.invoke()
                }
            }
        },
        confirmButton = { Row(horizontalArrangement = Arrangement.spacedBy(8.dp), content = buttons) },
    )
}

@Composable
fun DialogButton(onClick: () -> Unit, content: @Composable RowScope.() -> Unit) {
    TextButton(onClick = onClick, content = content)
}

/** Filled button; `danger` paints it in the error colour. */
@Composable
fun DialogPrimary(onClick: () -> Unit, enabled: Boolean = true, danger: Boolean = false, content: @Composable RowScope.() -> Unit) {
    // Without danger the theme's default button colours apply.
    val colors = if (danger) ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.error,
        contentColor = MaterialTheme.colorScheme.onError,
    ) else ButtonDefaults.buttonColors()
    Button(onClick = onClick, enabled = enabled, colors = colors, content = content)
}

@Composable
fun NoWrap(text: String) {
    // softWrap false together with maxLines 1 keeps the text on one line and cuts it with an
    // ellipsis at the available width.
    Text(text, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
}

@Composable
fun SwitchRow(label: String, description: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the texts all the width the switch leaves free, so the switch stays at
        // the end.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The switch shows checked and reports taps through onChange; it only moves once the
        // caller passes the new value back in.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** Legend line: a small circle in `color` (blinking with `blink`), an optional `ring` (blinking with `ringBlink`), the label beside it. */
@Composable
fun LegendRow(color: Color, ring: Color?, label: String, blink: Boolean = false, ringBlink: Boolean = false) {
    // pulse goes from 1 to 0.25 in 600 ms and back, and keeps running even with neither flag set;
    // only flagged parts use it.
    val pulse by rememberInfiniteTransition(label = "legend").animateFloat(
        initialValue = 1f,
        targetValue = 0.25f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "blink",
    )
    // Without its own ring colour a blinking ring takes the fill colour.
    val ringColor = ring ?: color.takeIf { ringBlink }
    // The dot is 22dp, and a ring adds a 2dp border inside that size.
    var dot = Modifier.size(22.dp)
    if (ringColor != null) dot = dot.border(2.dp, ringColor.copy(alpha = if (ringBlink) pulse else 1f), CircleShape)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The 4dp padding leaves a 14dp fill, which keeps a gap between the fill and the ring.
        Box(dot.padding(4.dp).background(color.copy(alpha = if (blink) pulse else 1f), CircleShape))
        Spacer(Modifier.width(12.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}
