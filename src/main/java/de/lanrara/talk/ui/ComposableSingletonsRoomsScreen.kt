package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

import de.lanrara.talk.R

/**
 * Each field holds one composable lambda that captures nothing, so a single instance is shared by
 * every composition instead of being rebuilt on each recomposition.
 */
object ComposableSingletonsRoomsScreen {
  internal val InvitedRoomsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Einladungen")
  }

  internal val JoinedRoomsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Meine Räume")
  }

  internal val JoinedRoomsEmptyHint: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Noch keine Räume. Lege mit + einen an oder füge unter „Kontakte“ jemanden hinzu.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  internal val NewRoomIcon: @Composable () -> Unit = {
    Icon(painterResource(R.drawable.ic_add), "Neuer Raum")
  }

  internal val OkLabel: @Composable RowScope.() -> Unit = {
    NoWrap("OK")
  }

  internal val NameFieldLabel: @Composable () -> Unit = {
    Text("Name")
  }

  internal val CancelLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
  }

  internal val SaveLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Speichern")
  }

  /** Same label as [CancelLabel] and [DialogCancelLabel], but one value per call site. */
  internal val ConfirmCancelLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
  }

  internal val YesLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Ja")
  }

  internal val RoomNameLabel: @Composable () -> Unit = {
    Text("Name des Raums")
  }

  internal val DialogCancelLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
  }
}
