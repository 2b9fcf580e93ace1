package com.jetbrains.toolbox.ui.components

import org.jetbrains.crystal.ThemeColor

/** Colors and shadows used to draw a card. */
data class CardStyle(
  val backgroundColor: ThemeColor,
  val hoverColor: ThemeColor,
  val splitHoverColor: ThemeColor,
  val shadow: CardShadow,
  val hoverShadow: CardShadow,
  val splitShadow: CardShadow,
  val splitActivePartShadow: CardShadow,
)
