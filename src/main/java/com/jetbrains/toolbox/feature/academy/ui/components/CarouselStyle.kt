/*
 * Holds carousel layout settings: item spacing, content padding, a cap on shown items, minimum
 * item width and extra reveal.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp

data class CarouselStyle(
  val spacing: Dp,
  val contentPadding: PaddingValues,
  val maxItemShowingCount: Int,
  val minItemWidth: Dp,
  val extraReveal: Dp
)
