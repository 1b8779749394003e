package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable content used by the contacts screen.
object ComposableSingletonsContactsScreen {
  /**
   * Each lambda captures nothing, so one instance is reused across recompositions; content that
   * reads changing state does not belong here.
   */
  internal val `lambda$1073219436`: @Composable LazyItemScope.() -> Unit = {
    Text(text="Noch keine Kontakte.",
        color=MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val `lambda$1396408272`: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Kontakte")
  }

  internal val `lambda$1967154347`: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Anfragen an dich")
  }

  internal val `lambda$179284525`: @Composable LazyItemScope.() -> Unit = {
    SectionTitle("Wartet auf Zustimmung")
  }

  /**
   * Takes no receiver, unlike the others, so it fits plain composable slots rather than item or
   * row content.
   */
  internal val `lambda$1812945983`: @Composable () -> Unit = {
    Text("E-Mail")
  }

  /**
   * The RowScope receiver matches the content slot of Material3 buttons.
   */
  internal val `lambda$463237447`: @Composable RowScope.() -> Unit = {
    Text("Einschalten")
  }

  internal val `lambda$2101060660`: @Composable RowScope.() -> Unit = {
    NoWrap("Entfernen")
  }

  internal val `lambda$662183591`: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
  }

  internal val `lambda$1081627592`: @Composable RowScope.() -> Unit = {
    Text("Zur\u00fcckziehen")
  }
}
