/*
 * Each property holds one fixed composable lambda, so every use shares the same instance. The
 * receiver type matches the slot it fills: LazyItemScope for list items, RowScope for button
 * content, and none for the field label.
 */
package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable content used by the contacts screen.
object ComposableSingletonsContactsScreen {
  /**
   * The colour is read from the current MaterialTheme when the lambda runs, so it follows theme
   * changes.
   */
  internal val NoContactsText: @Composable LazyItemScope.() -> Unit = {
    Text(text="Noch keine Kontakte.",
        color=MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val ContactsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Kontakte")
  }

  internal val IncomingHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Anfragen an dich")
  }

  internal val OutgoingHeader: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Wartet auf Zustimmung")
  }

  internal val EmailFieldLabel: @Composable () -> Unit = {
    Text("E-Mail")
  }

  internal val EnableLabel: @Composable RowScope.() -> Unit = {
    Text("Einschalten")
  }

  /**
   * Both remove labels go through NoWrap, unlike the Text-based labels.
   */
  internal val RemoveLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Entfernen")
  }

  internal val RemoveCancelLabel: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
  }

  /**
   * The umlaut is written as a Unicode escape, so the label does not depend on the source file's
   * encoding.
   */
  internal val WithdrawLabel: @Composable RowScope.() -> Unit = {
    Text("Zur\u00fcckziehen")
  }
}
