/*
 * Renders the main menu anchor and hotkey-labelled menu items. MainMenuAnchor picks a translated
 * tooltip from two flags. It wraps a settings icon in a centered large icon box and adds a
 * blue-accent badge at the top end when an update is available. MenuItemWithHotkey places caller
 * content and the hotkey's text side by side.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.Badge
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.LargeIconContainerSize as largeIconContainerSize
import org.jetbrains.crystal.layout.BadgeAlignment
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun MainMenuBadge(modifier: Modifier = Modifier) {
  Badge(modifier, backgroundColor = CrystalPalette.Blues.primaryAccent.current)
}

@Composable
private fun MainMenuAnchorIcon(accessibleContent: String?) = Icon(Gateway.settings, accessibleContent)

@Composable
private fun MainMenuAnchor(updateAvailable: Boolean, displayTooltip: Boolean) {
  val i18n = LocalI18n.current
  // displayTooltip is checked first, so with it false the tooltip is null even when an update is
  // available.
  val tooltip = when {
    !displayTooltip -> null
    updateAvailable ->
      i18n.tr("Toolbox App menu. Update is available.")

    else -> i18n.tr("Toolbox App menu")
  }
  TooltipArea(tooltip) {
    Box(Modifier.size(largeIconContainerSize), contentAlignment = Alignment.Center) {
      if (updateAvailable) {
        WithBadge(
          {
            // The tooltip string doubles as the icon's accessible content, so hiding the tooltip
            // also drops that description.
            MainMenuAnchorIcon(tooltip)
          }, offset = 0.75.unit, alignment = BadgeAlignment.TopEnd,
        ) {
          MainMenuBadge()
        }
      } else {
        MainMenuAnchorIcon(tooltip)
      }
    }
  }
}

@Composable
fun MenuItemWithHotkey(hotkey: Hotkey, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
  HorizontalZebra(2.unit, modifier) {
    // weight(1f) gives the content all leftover width, pushing the hotkey text to the end; both
    // children line up by text baseline.
    Row(Modifier.alignByBaseline().weight(1f), horizontalArrangement = Arrangement.Start) {
      content()
    }
    // The hotkey is shown through its toString form.
    SecondaryText(hotkey.toString(), Modifier.alignByBaseline())
  }
}
