/*
 * Gathers the colors dialogs use in one place. Each getter is composable and reads a
 * composition-local value, so the result follows the theme in scope where it is called.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.dialogSkrimColor
import org.jetbrains.crystal.theme.CrystalPalette

object DialogColors {
  val background: Color
    @Composable
    @JvmName("getBackground")
    get() = CrystalPalette.General.popupBackground.current

  /**
   * Uses whichever content color is in scope, not a fixed palette entry.
   */
  val content: Color
    @Composable
    @JvmName("getContent")
    get() = LocalContentColor.current

  val border: Color
    @Composable
    @JvmName("getBorder")
    get() = CrystalPalette.General.popupBorder.current

  val skrim: Color
    @Composable
    @JvmName("getSkrim")
    get() = dialogSkrimColor.current
}
