package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Each field is a capture-free lambda with its own fixed key, shared across compositions. The keys
 * here differ from those in the rooms screen singletons.
 */
object `ComposableSingletons$ShareDialogKt` {
  internal val `lambda$-1994008737`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1994008737,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C68@3051L19:ShareDialog.kt#ox10xa")
        // Skipped only when bit 4 is set and the force bit 0 is clear ((changed and 0x11) == 16).
        // Otherwise the body runs.
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -1994008737, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}ShareDialogKt.lambda$-1994008737.<anonymous> (ShareDialog.kt:68)"
            )
          }
          // 6 marks the literal label as static.
          NoWrap("Abbrechen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // A skipped body must still step over its group so later groups stay aligned with the
          // previous pass.
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-706708686`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -706708686,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C74@3316L24:ShareDialog.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -706708686, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}ShareDialogKt.lambda$-706708686.<anonymous> (ShareDialog.kt:74)"
            )
          }
          NoWrap("Link erstellen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$460415414`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      460415414,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C90@4303L16:ShareDialog.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                460415414, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}ShareDialogKt.lambda$460415414.<anonymous> (ShareDialog.kt:90)"
            )
          }
          // "Fertig" and "Teilen" sit in separate lambdas with their own keys, one per call site.
          NoWrap("Fertig", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-199696823`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -199696823,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C91@4393L16:ShareDialog.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -199696823, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}ShareDialogKt.lambda$-199696823.<anonymous> (ShareDialog.kt:91)"
            )
          }
          NoWrap("Teilen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>
}
