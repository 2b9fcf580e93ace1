/*
 * Renders a snackbar's inner body in the Material theme's body2 text style. It picks a text-only
 * layout when no action composable is given, and a layout with the action on a new line otherwise.
 * ProvideTextStyle receives an inner composable lambda that does the branching. The content and
 * action composables are handed on to the chosen layout rather than called here. Bits of the
 * captured dirty value become that layout's change flags.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.material.MaterialTheme
import androidx.compose.material.ProvideTextStyle
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import kotlin.Unit
import kotlin.jvm.internal.Lambda

internal class DismissableSnackbarTextStyleContent(
   private val action: ((Composer, Int) -> Unit)?,
   private val content: (Composer, Int) -> Unit,
   private val dirty: Int
) : Lambda<Unit>(2), (Composer, Int) -> Unit {
   override fun invoke(composer: Composer, changed: Int) {
      // The body is skipped when the changed flags report nothing to update and the composer is
      // skipping; skipToGroupEnd then keeps the previous output.
      if (changed and 11 != 2 || !composer.skipping) {
         if (isTraceInProgress()) {
            traceEventStart(26495124, changed, -1,
               "com.jetbrains.toolbox.ui.snackbars.DismissableSnackbar.<anonymous>.<anonymous> (DismissableSnackbar.kt:179)")
         }

         ProvideTextStyle(
            MaterialTheme.typography.body2,
            composableLambda(composer,
               -1121107581, true, object : Lambda<Unit>(2), (Composer, Int) -> Unit {
                  override fun invoke(composer: Composer, changed: Int) {
                     if (changed and 11 != 2 || !composer.skipping) {
                        if (isTraceInProgress()) {
                           traceEventStart(
                              -1121107581, changed, -1,
                              "com.jetbrains.toolbox.ui.snackbars.DismissableSnackbar.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:181)"
                           )
                        }

                        // Without an action only the text is shown
                        if (action == null) {
                           // Each branch has its own group key, so gaining or losing an action
                           // replaces this group's contents instead of reusing the other layout's
                           // slots.
                           composer.startReplaceableGroup(1077273232)
                           // Shifts dirty right by 18 and keeps the bits under mask 14; for
                           // example, dirty = 0xC0000 gives 3 after the shift and 2 after the
                           // mask.
                           TextOnlySnackbar(content, composer, 14 and (dirty shr 18))
                           composer.endReplaceableGroup()
                        } else {
                           composer.startReplaceableGroup(1077273285)
                           // ORs in dirty's own bits under mask 112; for example, dirty = 0xC0030
                           // gives 2 from the shifted part and 48 from the mask, so 50 in total.
                           NewLineButtonSnackbar(
                              content,
                              action,
                              composer,
                              (14 and (dirty shr 18)) or (112 and dirty)
                           )
                           composer.endReplaceableGroup()
                        }

                        if (isTraceInProgress()) {
                           traceEventEnd()
                        }
                     } else {
                        composer.skipToGroupEnd()
                     }
                  }
               }
            ),
            composer,
            48
         )

         if (isTraceInProgress()) {
            traceEventEnd()
         }
      } else {
         composer.skipToGroupEnd()
      }
   }
}
