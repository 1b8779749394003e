/*
 * Holds ready-made Compose content lambdas for buttons and dialog buttons, plus a colour legend,
 * all with German labels. The button lambdas take a RowScope receiver, so they fit a button's
 * row-shaped content slot. Each is a top-level val, so one lambda instance is created and shared
 * by every call site.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import de.lanrara.talk.R

/**
 * The icon has a null content description, which marks it as decorative, so accessibility reads
 * only the "Auflegen" text; the 8 dp spacer separates icon and label.
 */
internal val hangUpButtonContent: @Composable RowScope.() -> Unit = {
    Icon(painterResource(R.drawable.ic_close), contentDescription = null)
    Spacer(Modifier.width(8.dp))
    Text("Auflegen")
}

internal val cancelDialogButtonContent: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
}

internal val powerOffDialogButtonContent: @Composable RowScope.() -> Unit = {
    NoWrap("Ausschalten")
}

/**
 * Stacks the rows 12 dp apart and start-aligned; each row pairs a fill colour, an optional ring
 * colour and blink flags with one connection state.
 */
internal val legendContent: @Composable () -> Unit = {
    Column(Modifier, Arrangement.spacedBy(12.dp), Alignment.Start) {
        LegendRow(color = Mint, ring = null, label = "Bereit, der andere hört zu")
        LegendRow(color = TalkBlue, ring = null, label = "Du sendest")
        // This row has the same Mint fill as the first row and differs only by its TalkBlue ring.
        LegendRow(color = Mint, ring = TalkBlue, label = "Blauer Rand: Gespräch offen")
        LegendRow(color = TalkAmber, ring = null, label = "Der andere spricht")
        LegendRow(
            color = AlarmRed, ring = null, blink = true,
            label = "Der andere hört dich nicht (Funk aus, anderer Raum, Funkloch)",
        )
        // This row differs from the previous one only by ringBlink, so both red states blink their
        // fill.
        LegendRow(
            color = AlarmRed, ring = null, blink = true, ringBlink = true,
            label = "Der andere telefoniert gerade",
        )
        LegendRow(color = Grey, ring = null, label = "Funk aus oder keine Verbindung")
    }
}

internal val doneDialogButtonContent: @Composable RowScope.() -> Unit = {
    NoWrap("Fertig")
}

internal val doneButtonContent: @Composable RowScope.() -> Unit = {
    NoWrap("Fertig")
}

internal val laterDialogButtonContent: @Composable RowScope.() -> Unit = {
    NoWrap("Später")
}

internal val setDialogButtonContent: @Composable RowScope.() -> Unit = {
    NoWrap("Einstellen")
}
