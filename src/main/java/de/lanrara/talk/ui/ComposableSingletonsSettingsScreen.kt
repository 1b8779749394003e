/*
 * Holds the settings screen's reusable Compose content as fields of one object, so each lambda is
 * created once and the same instance can be handed to buttons, dialogs and text fields wherever
 * the screen needs it. Most fields take a RowScope receiver and fill button bodies. The fields
 * typed as plain composables fit icon or label slots. The only shared state touched here is
 * AppState.learnKey, which the learn-key dialog's cancel button sets to false.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.lanrara.talk.R
import de.lanrara.talk.data.AppState

/**
 * Wiederverwendete Composable-Inhalte (Button-Texte, Icons, Feld-Labels) des Einstellungsbildschirms.
 */
object ComposableSingletonsSettingsScreen {
    internal val `lambda$_928878805`: @Composable RowScope.() -> Unit = {
        Text("Namen ändern")
    }
    /**
     * Has no RowScope receiver, so it fits plain icon slots; the fixed 16 dp size keeps the icon
     * small whatever the drawable's own size.
     */
    internal val `lambda$_683918160`: @Composable () -> Unit = {
        Icon(painterResource(R.drawable.ic_close), contentDescription = "Entfernen", modifier = Modifier.size(16.dp))
    }
    internal val `lambda$_78411393`: @Composable RowScope.() -> Unit = {
        Text("Taste anlernen")
    }
    internal val `lambda$1246632839`: @Composable RowScope.() -> Unit = {
        Text("Akku-Optimierung ausschalten")
    }
    internal val `lambda$_88740890`: @Composable RowScope.() -> Unit = {
        Text("App-Einstellungen (Autostart, Akku)")
    }
    internal val `lambda$_1041350157`: @Composable RowScope.() -> Unit = {
        Text("Passwort ändern")
    }
    internal val `lambda$1304171100`: @Composable RowScope.() -> Unit = {
        Text("Abmelden")
    }
    /**
     * The error color is read from the current MaterialTheme during composition, so this label
     * follows the active color scheme.
     */
    internal val `lambda$_31202629`: @Composable RowScope.() -> Unit = {
        Text("Konto löschen", color = MaterialTheme.colorScheme.error)
    }
    /**
     * Inside the row, the children appear in order: icon, an 8 dp gap, then the text. The icon has
     * a null contentDescription because the text beside it already names the action.
     */
    internal val `lambda$_567831214`: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_download), contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Nach Update suchen")
    }
    internal val `lambda$1777690043`: @Composable RowScope.() -> Unit = {
        Text("Datenschutzerklärung")
    }
    internal val `lambda$442316314`: @Composable RowScope.() -> Unit = {
        Text("Nutzungsbedingungen")
    }
    internal val `lambda$_893057415`: @Composable RowScope.() -> Unit = {
        Text("Impressum")
    }
    internal val `lambda$2066536152`: @Composable RowScope.() -> Unit = {
        Text("vendor.example")
    }
    /**
     * Kept as its own field so that LearnKeyCancelButton can pass this same instance as its
     * content.
     */
    internal val LearnKeyCancelLabel: @Composable RowScope.() -> Unit = {
        NoWrap("Abbrechen")
    }
    // Abbrechen-Button des Anlern-Dialogs: beendet den Anlernmodus
    internal val LearnKeyCancelButton: @Composable RowScope.() -> Unit = {
        DialogButton(
            onClick = remember { { AppState.learnKey.value = false } },
            content = LearnKeyCancelLabel
        )
    }
    /**
     * The plain slot type matches a text field label rather than a button row.
     */
    internal val `lambda$_1554713206`: @Composable () -> Unit = {
        Text("Name")
    }
    internal val `lambda$908339052`: @Composable RowScope.() -> Unit = {
        NoWrap("Abbrechen")
    }
    internal val `lambda$112125695`: @Composable RowScope.() -> Unit = {
        NoWrap("Speichern")
    }
    internal val `lambda$83053491`: @Composable () -> Unit = {
        Text("Aktuelles Passwort")
    }
    /**
     * The minimum of 6 appears only in this label; nothing in this object checks it.
     */
    internal val `lambda$958934364`: @Composable () -> Unit = {
        Text("Neues Passwort (mind. 6)")
    }
    /**
     * Each dialog has its own identical cancel label, so changing this wording leaves the other
     * dialogs unchanged.
     */
    internal val `lambda$_1200694197`: @Composable RowScope.() -> Unit = {
        NoWrap("Abbrechen")
    }
    internal val `lambda$_1996907554`: @Composable RowScope.() -> Unit = {
        NoWrap("Speichern")
    }
    internal val `lambda$_1477812408`: @Composable () -> Unit = {
        Text("Passwort")
    }
    internal val `lambda$985239850`: @Composable RowScope.() -> Unit = {
        NoWrap("Abbrechen")
    }
    /**
     * This label is the confirm button of the dialog whose field is labelled "Passwort".
     */
    internal val `lambda$189026493`: @Composable RowScope.() -> Unit = {
        NoWrap("Löschen")
    }
}
