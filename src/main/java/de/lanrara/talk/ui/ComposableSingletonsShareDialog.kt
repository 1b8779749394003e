package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Each field is a capture-free lambda, shared across compositions.
 */
object ComposableSingletonsShareDialog {
  internal val `lambda$-1994008737`: @Composable RowScope.() -> Unit = {
    NoWrap("Abbrechen")
  }

  internal val `lambda$-706708686`: @Composable RowScope.() -> Unit = {
    NoWrap("Link erstellen")
  }

  // "Fertig" and "Teilen" sit in separate lambdas, one per call site.
  internal val `lambda$460415414`: @Composable RowScope.() -> Unit = {
    NoWrap("Fertig")
  }

  internal val `lambda$-199696823`: @Composable RowScope.() -> Unit = {
    NoWrap("Teilen")
  }
}
