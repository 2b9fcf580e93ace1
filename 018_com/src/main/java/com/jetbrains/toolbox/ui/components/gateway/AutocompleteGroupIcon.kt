/*
 * Draws a clickable icon for an autocomplete group header. The icon string goes to
 * ImageFromDataUrl and is tinted with the theme's primary text colour. The click area has a hand
 * cursor and a default indication with a 0.5-unit argument.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role

import com.jetbrains.toolbox.ui.components.ImageFromDataUrl

import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun AutocompleteGroupIcon(icon: String, onClick: () -> Unit) {
  // The modifiers apply in order. Padding comes after clickable, so the 0.5-unit padding is inside
  // the click target. Size comes after padding, so it sets only the inner image, giving a touch
  // area of 1.5 + 2 × 0.5 = 2.5 units.
  ImageFromDataUrl(
    icon,
    modifier = Modifier
      .clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = rememberDefaultIndication(0.5.unit),
        role = Role.Button,
        onClick = onClick
      )
      .pointerHoverIcon(PointerIcon.Hand)
      .padding(0.5.unit)
      .size(1.5.unit),
    colorFilter = ColorFilter.tint(CrystalPalette.General.primaryText.current)
  )
}
