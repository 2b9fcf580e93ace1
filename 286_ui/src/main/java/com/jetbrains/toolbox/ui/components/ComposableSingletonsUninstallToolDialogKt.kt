/*
 * Holds one shared composable that shows a loading spinner tinted with the theme's secondary icon
 * color.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import org.jetbrains.crystal.theme.CrystalPalette

// Shared composable lambda instances used by UninstallToolDialog.kt.
internal object `ComposableSingletons$UninstallToolDialogKt` {
  @Suppress("UNCHECKED_CAST")
  internal val `_lambda$_401509520` = composableLambdaInstance(
    key = -401509520,
    tracked = false,
    block =
      @Composable {
        // The color comes from the secondaryIcon composition local, so it follows whichever
        // palette value is provided above the call site.
        org.jetbrains.crystal.Loader(color = CrystalPalette.General.secondaryIcon.current)
      }
  ) as (Composer, Int) -> Unit
}
