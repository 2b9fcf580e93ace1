package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * Shadow colors for cards in the idle, hover and split states.
 */
internal object CardShadowColors {
  /**
   * Every alpha here is at most 0.1, keeping shadows faint; Hover is the darkest.
   */
  val Idle = ThemeColor(CrystalPalette.Grays.black100.copy(alpha = 0.02f), Color.Black.copy(alpha = 0.08f))
  val Hover = ThemeColor(Color.Black.copy(alpha = 0.1f))
  val Split = ThemeColor(Color.Black.copy(alpha = 0.02f))
}
