package de.lanrara.talk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import de.lanrara.talk.data.AppState
import de.lanrara.talk.data.errorText
import kotlinx.coroutines.launch

/** Runs a suspending action in the composition scope, turning errors into user-visible messages. */
@Composable
fun rememberRunner(): (suspend () -> Unit) -> Unit {
    val scope = rememberCoroutineScope()
    // Keyed on the scope, so the same runner survives recomposition and its jobs end when this
    // composable leaves the composition. Only Exception subclasses become messages; Errors still
    // propagate.
    return remember(scope) { { block: suspend () -> Unit -> scope.launch { try { block() } catch (e: Exception) { AppState.say(e.errorText()) } } } }
}

@Composable
fun RoundIcon(icon: Int, label: String, onClick: () -> Unit, tint: Color? = null) {
    FilledTonalIconButton(onClick = onClick) {
        // A null tint falls back to the theme's onSurface colour.
        Icon(
            painter = painterResource(icon),
            contentDescription = label,
            tint = tint ?: MaterialTheme.colorScheme.onSurface,
        )
    }
}

@Composable
fun StatusDot(online: Boolean, listening: Boolean = false, size: Int = 10) {
    // Listening wins over online, so a listening dot is always full-strength green whatever the
    // online flag.
    val color = when {
        listening -> Color(0xFF34D399)
        online -> mint.copy(alpha = 0.5f)
        else -> grey.copy(alpha = 0.5f)
    }
    // Size is in dp, so the default gives a 10dp circle.
    Box(Modifier.size(size.dp).background(color, CircleShape))
}

@Composable
fun SectionTitle(text: String) {
    Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall)
}
