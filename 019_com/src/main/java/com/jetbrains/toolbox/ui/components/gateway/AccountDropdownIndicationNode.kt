package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import org.jetbrains.crystal.decorations.AbstractIndicationNode

private class AccountDropdownIndicationNode(
  interactionSource: InteractionSource,
  private val backgroundColors: List<Color>
) : AbstractIndicationNode(interactionSource) {
  override fun ContentDrawScope.draw() {
    if (isPressed || isHovered || isFocused) {
      // A radius of half the height fully rounds the ends; a 32-high row gets radius 16.
      drawRoundRect(
        brush = Brush.linearGradient(backgroundColors),
        size = size,
        cornerRadius = CornerRadius(size.height / 2),
      )
    }
    // Drawn after the highlight so the content stays on top of it.
    drawContent()
  }
}
