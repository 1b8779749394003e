package de.lanrara.talk.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource

import de.lanrara.talk.R

/**
 * Each field holds one composable lambda that captures nothing, so a single instance is shared by
 * every composition instead of being rebuilt on each recomposition. The same integer serves as the
 * group key, the trace key and the name suffix.
 */
object `ComposableSingletons$RoomsScreenKt` {
  /**
   * false is the tracked flag. The body reads no captured values, so there is nothing to
   * invalidate when they change.
   */
  internal val `lambda$1569428262`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      1569428262,
      false,
      { _: LazyItemScope, it: Composer, changed: Int ->
        sourceInformation(it, "C88@4164L27:RoomsScreen.kt#ox10xa")
        // The body is skipped only when bit 4 of changed is set and the force bit 0 is clear
        // ((changed and 0x11) == 16). Bit 0 is also passed on its own, so a forced recomposition
        // still runs the body.
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          // Start and end use the same guard, which keeps trace events balanced. Changing one
          // guard without the other breaks that pairing.
          if (isTraceInProgress()) {
            traceEventStart(
                1569428262, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$1569428262.<anonymous> (RoomsScreen.kt:88)"
            )
          }
          // 6 marks the string literal as static, so the callee can skip when it recomposes.
          SectionTitle("Einladungen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          // A skipped body must still step over this group's slots, so later groups stay aligned
          // with what the previous pass recorded.
          it.skipToGroupEnd()
        }
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$243149451`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      243149451,
      false,
      { _: LazyItemScope, it: Composer, changed: Int ->
        sourceInformation(it, "C105@5473L27:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                243149451, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$243149451.<anonymous> (RoomsScreen.kt:105)"
            )
          }
          SectionTitle("Meine Räume", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$-852711459`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(
      -852711459,
      false,
      { _: LazyItemScope, it: Composer, changed: Int ->
        sourceInformation(it, "C107@5671L11,107@5560L140:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -852711459, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$-852711459.<anonymous> (RoomsScreen.kt:107)"
            )
          }
          // Mask 262138 (0x3FFFA) sets every bit from 1 to 17 except bit 2. All parameters after
          // the text take their defaults except color, the third, which comes from the theme.
          // Compare 262142 below, where color also defaults.
          Text(
              "Noch keine Räume. Lege mit + einen an oder füge unter „Kontakte“ jemanden hinzu.",
              null,
              MaterialTheme.getColorScheme(it, 6).onSurfaceVariant,
              null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              it, 6, 0, 262138
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<LazyItemScope, Composer, Int, Unit>

  internal val `lambda$-1617593608`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -1617593608,
      false,
      { it: Composer, changed: Int ->
        sourceInformation(it, "C170@10064L34,170@10059L54:RoomsScreen.kt#ox10xa")
        // With no scope parameter only the low two bits are checked. The body is skipped only when
        // they equal 2: bit 1 set and the force bit 0 clear.
        if (it.shouldExecute((changed and 3) != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -1617593608, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$-1617593608.<anonymous> (RoomsScreen.kt:170)"
            )
          }
          // 0x30 is the static marker (0b011) shifted into the second argument's slot (bits 4 to
          // 6) for the literal description. It is OR-ed with Painter's stability bits for the
          // first argument. Default mask 12 (0b1100) sends the third and fourth arguments to their
          // defaults.
          Icon(
              painterResource(R.drawable.ic_add, it, 0),
              "Neuer Raum",
              null,
              0L,
              it,
              Painter.`$stable` or 0x30,
              12
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$697055020`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      697055020,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C182@10744L12:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                697055020, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$697055020.<anonymous> (RoomsScreen.kt:182)"
            )
          }
          NoWrap("OK", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$18956138`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      18956138,
      false,
      { it: Composer, changed: Int ->
        sourceInformation(it, "C191@11293L12:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 3) != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                18956138, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$18956138.<anonymous> (RoomsScreen.kt:191)"
            )
          }
          // 262142 (0x3FFFE) sets bits 1 to 17, so every parameter after the text uses its
          // default. The null and zero arguments in those positions are replaced.
          Text(
              "Name",
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              it, 6, 0, 262142
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$546743884`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      546743884,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C193@11382L19:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                546743884, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$546743884.<anonymous> (RoomsScreen.kt:193)"
            )
          }
          // Same label as in lambda$642665548 and lambda$799661911, but each is a separate
          // instance with its own key, one per call site.
          NoWrap("Abbrechen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-2054253217`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -2054253217,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C194@11543L19:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -2054253217, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$-2054253217.<anonymous> (RoomsScreen.kt:194)"
            )
          }
          NoWrap("Speichern", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$642665548`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      642665548,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C199@11703L19:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                642665548, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$642665548.<anonymous> (RoomsScreen.kt:199)"
            )
          }
          NoWrap("Abbrechen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-1958331553`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      -1958331553,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C200@11791L12:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -1958331553, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$-1958331553.<anonymous> (RoomsScreen.kt:200)"
            )
          }
          NoWrap("Ja", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$-793587894`: Function2<Composer, Int, Unit> = composableLambdaInstance(
      -793587894,
      false,
      { it: Composer, changed: Int ->
        sourceInformation(it, "C212@12468L22:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 3) != 2, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                -793587894, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$-793587894.<anonymous> (RoomsScreen.kt:212)"
            )
          }
          // Same default mask as the "Name" label: only the text is supplied.
          Text(
              "Name des Raums",
              null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null,
              it, 6, 0, 262142
          )
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function2<Composer, Int, Unit>

  internal val `lambda$799661911`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
      799661911,
      false,
      { _: RowScope, it: Composer, changed: Int ->
        sourceInformation(it, "C226@13268L19:RoomsScreen.kt#ox10xa")
        if (it.shouldExecute((changed and 0x11) != 16, changed and 1)) {
          if (isTraceInProgress()) {
            traceEventStart(
                799661911, changed,
                -1,
                "de.lanrara.talk.ui.ComposableSingletons${'$'}RoomsScreenKt.lambda$799661911.<anonymous> (RoomsScreen.kt:226)"
            )
          }
          NoWrap("Abbrechen", it, 6)
          if (isTraceInProgress()) {
            traceEventEnd()
          }
        } else {
          it.skipToGroupEnd()
        }
      }
  ) as Function3<RowScope, Composer, Int, Unit>
}
