/*
 * Holds one shared composable that shows a loading spinner. It is built once, when the object is
 * first accessed, and every caller reuses that same lambda.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import org.jetbrains.crystal.theme.CrystalPalette

// Shared composable lambda instances used by ContinueUpdateDialog.kt.
internal object `ComposableSingletons$ContinueUpdateDialogKt` {
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$389227416` = composableLambdaInstance(
    key = 389227416,
    tracked = false,
    block =
      @Composable {
        // The spinner color is read from the secondaryIcon composition local each time this block
        // composes.
        org.jetbrains.crystal.Loader(color = CrystalPalette.General.secondaryIcon.current)
      }
  ) as (Composer, Int) -> Unit
}
