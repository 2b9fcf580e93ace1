/*
 * Holds composable lambdas that together build a completion row: a green checkmark icon aligned by
 * baseline, and a translated secondary text. The row pieces take a RowScope receiver, so they can
 * only run as row content.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.DefaultIconSize as defaultIconSize
import org.jetbrains.crystal.layout.alignedByBaseline
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$UtilsKt` {

  /**
   * Private, and reached only through the row lambda below, which wraps it for baseline alignment.
   */
  private val `lambda$1561245036`: @Composable () -> Unit = {
    Icon(
      key = GenericImageKeys.Checkmark,
      size = defaultIconSize,
      tint = CrystalPalette.Statuses.green.current,
    )
  }

  /**
   * Aligns the checkmark by baseline so that it lines up with the text placed beside it in the
   * row.
   */
  internal val `lambda$1096792569`: @Composable RowScope.() -> Unit = {
    alignedByBaseline { `lambda$1561245036`() }
  }

  /**
   * The text is looked up through LocalI18n.current when composed, so it follows the active
   * translation.
   */
  internal val `lambda$1332470744`: @Composable RowScope.() -> Unit = {
    SecondaryText(LocalI18n.current.tr("Completed 100%"))
  }
}
