/*
 * Lays out a snackbar's action buttons in a full-width horizontal row with 1.25 units of bottom
 * padding. The action label is split into up to two parts. The first part becomes a button that
 * calls performAction on the SnackbarData, and the second becomes a button that calls dismiss. A
 * null part produces no button. The outer invoke builds the row, and the row's content lambda
 * reads and splits the label each time it runs.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.foundation.layout.PaddingKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.Strings
import kotlin.Unit
import kotlin.jvm.internal.Lambda
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebraScope
import org.jetbrains.crystal.layout.HorizontalZebra

internal class SnackbarActionRow(private val actionLabel: String, private val snackbarData: SnackbarData) :
   Lambda<Unit>(2), (Composer, Int) -> Unit {
   override fun invoke(composer: Composer, changed: Int) {
      // The row is skipped when the changed flags report no update and the composer is skipping.
      if (changed and 11 != 2 || !composer.skipping) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(331802392, changed, -1,
               "com.jetbrains.toolbox.ui.snackbars.snackbarAction.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:119)")
         }

         // Only the bottom padding is set: mask 7 leaves start, top and end at their defaults.
         // fillMaxWidth's mask 1 keeps its default fraction, so the row spans the full width.
         ZebraKt.HorizontalZebra_AjpBEmI(
            1.unit,
            SizeKt.`fillMaxWidth$default`(PaddingKt.`padding_qDBjuR0$default`(
               Modifier.Companion, 0.0f, 0.0f, 0.0f,
               1.25.unit, 7, null
            ), 0.0f, 1, null),
            null,
            ComposableLambdaKt.composableLambda(
               composer,
               1942388708, true, object : Lambda<Unit>(3), (HorizontalZebraScope, Composer, Int) -> Unit {
                  // This lambda has no skip check of its own, so each time the row calls it the
                  // label is split again and the buttons are emitted again.
                  override fun invoke(`$this$HorizontalZebra`: HorizontalZebraScope, composer: Composer, changed: Int) {
                     if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventStart(
                           1942388708, changed, -1,
                           "com.jetbrains.toolbox.ui.snackbars.snackbarAction.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:120)"
                        )
                     }

                     // First label performs the action, second one dismisses the snackbar
                     val buttons = Strings.split(actionLabel)
                     val primary = buttons.getString1()
                     composer.startReplaceableGroup(-1838292714)
                     // Only a null first part suppresses the button; an empty string still reaches
                     // Button as its text.
                     if (primary != null) {
                        val primaryText = primary
                        // Pressing this button calls performAction, which makes the pending
                        // Material showSnackbar call return ActionPerformed.
                        ButtonKt.Button_upBTbn8(
                           primaryText,
                           snackbarData::performAction,
                           null as Modifier?,
                           null,
                           0.0f,
                           null,
                           null,
                           null,
                           false,
                           true,
                           false,
                           false,
                           null,
                           composer,
                           805306368,
                           0,
                           7676
                        )
                     }

                     composer.endReplaceableGroup()
                     val secondary = buttons.getString2()
                     // The second part is checked independently of the first; pressing its button
                     // calls dismiss, so showSnackbar returns Dismissed.
                     if (secondary != null) {
                        val secondaryText = secondary
                        ButtonKt.Button_upBTbn8(
                           secondaryText, snackbarData::dismiss, null as Modifier?, null, 0.0f, null, null,
                           null, false, false, true, false, null, composer, 0, 6, 7164
                        )
                     }

                     if (ComposerKt.isTraceInProgress()) {
                        ComposerKt.traceEventEnd()
                     }
                  }
               }
            ),
            composer,
            3072,
            4
         )

         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
         }
      } else {
         composer.skipToGroupEnd()
      }
   }
}
