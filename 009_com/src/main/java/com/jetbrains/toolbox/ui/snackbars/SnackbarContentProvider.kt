/*
 * Renders a snackbar's message with the theme's onSurface as the content color and full content
 * alpha. The message is split into a title part and a body part. A non-empty title is shown above
 * the body in a vertical stack; otherwise the body appears alone. Both paths place the body in
 * snackbarBodyContent, but only the titled path colors it with POPUP_TEXT_COLOR, while the
 * untitled body uses the provided content color.
 */
package com.jetbrains.toolbox.ui.snackbars

import androidx.compose.material.ContentAlphaKt
import androidx.compose.material.ContentColorKt
import androidx.compose.material.MaterialTheme
import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalKt
import androidx.compose.runtime.ProvidedValue
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.material.TextKt
import androidx.compose.ui.graphics.Color
import com.jetbrains.toolbox.Strings
import kotlin.Unit
import kotlin.jvm.internal.Lambda
import org.jetbrains.crystal.POPUP_TEXT_COLOR
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.theme.dialogText
import org.jetbrains.crystal.theme.dialogTitle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebraScope
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Holds only the SnackbarData; its message is read and split each time the inner lambda runs.
 */
internal class SnackbarContentProvider(private val snackbarData: SnackbarData) : Lambda<Unit>(2), (Composer, Int) -> Unit {
   override fun invoke(composer: Composer, changed: Int) {
      // Everything is skipped when nothing changed and the composer allows skipping; each nested
      // lambda that has a changed check repeats it for its own content.
      if (changed and 11 != 2 || !composer.skipping) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-667217365, changed, -1,
               "com.jetbrains.toolbox.ui.snackbars.snackbarContent.<anonymous>.<anonymous> (DismissableSnackbar.kt:91)")
         }

         // Text below that leaves its color unset picks up onSurface from LocalContentColor, and
         // the 1.0 alpha keeps that color fully opaque.
         CompositionLocalKt.CompositionLocalProvider(
            arrayOf<ProvidedValue<*>>(
               ContentColorKt.getLocalContentColor()
                  .provides(Color.box_impl(MaterialTheme.INSTANCE.getColors(composer, MaterialTheme.`$stable`).getOnSurface_0d7_KjU())),
               ContentAlphaKt.getLocalContentAlpha().provides(1.0f)
            ),
            ComposableLambdaKt.composableLambda(
               composer,
               -1846741269, true, object : Lambda<Unit>(2), (Composer, Int) -> Unit {
   override fun invoke(composer: Composer, changed: Int) {
      if (changed and 11 != 2 || !composer.skipping) {
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(
               -1846741269, changed, -1,
               "com.jetbrains.toolbox.ui.snackbars.snackbarContent.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:95)"
            )
         }

         // First part of the message is the title, second part the body text
         val message = Strings.split(snackbarData.message)
         val titleText = message.getString1()
         // A null title and an empty title both take the untitled branch. The two branches use
         // distinct group keys, so switching between them replaces the group's contents.
         if (titleText != null && titleText.isNotEmpty()) {
            composer.startReplaceableGroup(-1478911720)
            // The title and the body share one vertical stack, called with 0.75.unit as its first
            // argument; the group opened above closes only after this call returns.
            ZebraKt.VerticalZebra_AjpBEmI(
               0.75.unit,
               null,
               null,
               ComposableLambdaKt.composableLambda(
                  composer,
                  -2057636897, true, object : Lambda<Unit>(3), (VerticalZebraScope, Composer, Int) -> Unit {
            override fun invoke(`$this$VerticalZebra`: VerticalZebraScope, composer: Composer, changed: Int) {
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventStart(
                     -2057636897, changed, -1,
                     "com.jetbrains.toolbox.ui.snackbars.snackbarContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:105)"
                  )
               }

               // Re-reads the title from message and asserts it non-null, relying on the check
               // made before this branch. The style is the typography's dialogTitle, and every
               // parameter other than text and style keeps its default.
               TextKt.Text__4IGK_g(
                  message.getString1()!!,
                  null,
                  0L,
                  0L,
                  null,
                  null,
                  null,
                  0L,
                  null,
                  null,
                  0L,
                  0,
                  false,
                  0,
                  0,
                  null,
                  ThemesKt.getDialogTitle(MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`)),
                  composer,
                  0,
                  0,
                  65534
               )
               // The body is placed through snackbarBodyContent inside the same stack, after the
               // title.
               snackbarBodyContent(
                  ComposableLambdaKt.composableLambda(
                     composer,
                     -1606865018, true, object : Lambda<Unit>(2), (Composer, Int) -> Unit {
      override fun invoke(composer: Composer, changed: Int) {
         if (changed and 11 != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(
                  -1606865018, changed, -1,
                  "com.jetbrains.toolbox.ui.snackbars.snackbarContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:107)"
               )
            }

            // Asserts the second part non-null, so a message with a title but no body part throws
            // here. The color argument is POPUP_TEXT_COLOR resolved for the current theme, and the
            // style is dialogText.
            TextKt.Text__4IGK_g(
               message.getString2()!!,
               null,
               ConstantsKt.getPOPUP_TEXT_COLOR().getCurrent(composer, ThemeColor.`$stable`),
               0L,
               null,
               null,
               null,
               0L,
               null,
               null,
               0L,
               0,
               false,
               0,
               0,
               null,
               ThemesKt.getDialogText(MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`)),
               composer,
               0,
               0,
               65530
            )
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd()
            }
         } else {
            composer.skipToGroupEnd()
         }
      }
   }
                  ),
                  composer,
                  6
               )
               if (ComposerKt.isTraceInProgress()) {
                  ComposerKt.traceEventEnd()
               }
            }
         }
            ),
            composer,
            3072,
            6
            )
            composer.endReplaceableGroup()
         } else {
            // Without a title, the body is shown alone in snackbarBodyContent, with no surrounding
            // stack.
            composer.startReplaceableGroup(-1478911881)
            snackbarBodyContent(
               ComposableLambdaKt.composableLambda(
                  composer,
                  919685997, true, object : Lambda<Unit>(2), (Composer, Int) -> Unit {
      override fun invoke(composer: Composer, changed: Int) {
         if (changed and 11 != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventStart(
                  919685997, changed, -1,
                  "com.jetbrains.toolbox.ui.snackbars.snackbarContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (DismissableSnackbar.kt:100)"
               )
            }

            // Makes the same non-null assertion on the body as the titled path, but the color
            // stays at its default. Material Text then uses the style's color if it has one, and
            // otherwise the provided onSurface content color.
            TextKt.Text__4IGK_g(
               message.getString2()!!,
               null,
               0L,
               0L,
               null,
               null,
               null,
               0L,
               null,
               null,
               0L,
               0,
               false,
               0,
               0,
               null,
               ThemesKt.getDialogText(MaterialTheme.INSTANCE.getTypography(composer, MaterialTheme.`$stable`)),
               composer,
               0,
               0,
               65534
            )
            if (ComposerKt.isTraceInProgress()) {
               ComposerKt.traceEventEnd()
            }
         } else {
            composer.skipToGroupEnd()
         }
      }
   }
               ),
               composer,
               6
            )
            composer.endReplaceableGroup()
         }

         // Ends the trace started at the top of this lambda; both calls run only while a trace is
         // in progress.
         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
         }
      } else {
         composer.skipToGroupEnd()
      }
   }
}
            ),
            composer,
            56
         )

         if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd()
         }
      } else {
         // The provider and its content are skipped together, leaving the previously composed
         // message in place.
         composer.skipToGroupEnd()
      }
   }
}
