package com.jetbrains.toolbox.ui.components

import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.ThemeColor

/**
 * Card drop-shadow description.
 */
data class CardShadow(
  val color: ThemeColor,
  val offsetY: Dp,
  val blurRadius: Dp,
)
