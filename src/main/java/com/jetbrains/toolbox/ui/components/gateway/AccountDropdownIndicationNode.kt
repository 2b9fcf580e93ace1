/*
 * Draws the account menu anchor and its interaction highlight. AccountDropdown builds an
 * indication factory from the theme's hover color and passes it to Menu. The factory creates one
 * AccountDropdownIndicationNode per interaction source, which paints a pill-shaped fill behind the
 * label while pressed, hovered or focused.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.decorations.AbstractIndicationFactory
import org.jetbrains.crystal.decorations.AbstractIndicationNode
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The signed-in account's [name] as a rounded anchor that highlights on hover; its menu's one item
 * logs out (written from its callers).
 */
@Composable
fun AccountDropdown(name: String, modifier: Modifier = Modifier, onLogout: () -> Unit) {
  val i18n = LocalI18n.current
  val hover = CrystalPalette.General.hover.current
  // Keyed on hover so a palette change rebuilds the factory and new nodes use the new color.
  val indication = remember(hover) {
    object : AbstractIndicationFactory() {
      override fun create(interactionSource: InteractionSource): DelegatableNode =
        AccountDropdownIndicationNode(interactionSource, listOf(hover, hover))
    }
  }
  Menu(listOf(MenuItem(i18n.tr("Log out"), onClick = onLogout)), modifier, indication = indication) {
    Text(name, Modifier.padding(horizontal = 1.unit, vertical = 0.5.unit))
  }
}

private class AccountDropdownIndicationNode(
  interactionSource: InteractionSource,
  private val backgroundColors: List<Color>
) : AbstractIndicationNode(interactionSource) {
  override fun ContentDrawScope.draw() {
    if (isPressed || isHovered || isFocused) {
      drawRoundRect(
        brush = Brush.linearGradient(backgroundColors),
        size = size,
        cornerRadius = CornerRadius(size.height / 2),
      )
    }
    // Called after the fill so the label paints on top, and runs whether or not the highlight is
    // drawn.
    drawContent()
  }
}
