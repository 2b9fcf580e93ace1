/*
 * Builds the app's main menu anchor, which is a settings icon centred in a fixed-size box and
 * wrapped in a tooltip area, with an accent-coloured badge on its top-end corner when either flag
 * asks for attention. It also offers a menu row that pairs caller content with its hotkey label.
 */
package com.jetbrains.toolbox.ui.views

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
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun MainMenuAnchorIcon(accessibleContent: String?) {
  Icon(Gateway.settings, accessibleContent)
}

@Composable
private fun MainMenuBadge(modifier: Modifier = Modifier) {
  Badge(
    modifier,
    CrystalPalette.Blues.primaryAccent.current,
  )
}

@Composable
private fun MainMenuAnchor(updateAvailable: Boolean, overriddenAuthNotification: Boolean, displayTooltip: Boolean) {
  val tr = LocalI18n.current

  // The tooltip text doubles as the icon's accessible description; it is null when no tooltip is shown.
  val tooltip = when {
    // A hidden tooltip wins over the update state, so when displayTooltip is false the icon gets
    // no accessible description even if an update is available.
    !displayTooltip -> null
    updateAvailable -> tr.tr("Toolbox App menu. Update is available.")
    else -> tr.tr("Toolbox App menu")
  }

  TooltipArea(text = tooltip) {
    Box(modifier = Modifier.size(largeIconContainerSize), contentAlignment = Alignment.Center) {
      // Both flags show the same badge, but the tooltip wording follows only updateAvailable, so
      // an auth notification alone keeps the plain menu text.
      if (updateAvailable || overriddenAuthNotification) {
        WithBadge(
          content = {
            MainMenuAnchorIcon(tooltip)
          },
          alignment = BadgeAlignment.TopEnd,
          offset = 0.75.unit,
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
  HorizontalZebra(spaceBetween = 2.unit, modifier = modifier) {
    // weight(1.0f) gives the content the width left after the hotkey label, and baseline alignment
    // lines up their texts despite different styles.
    Row(modifier = Modifier.alignByBaseline().weight(1.0f)) { content() }
    SecondaryText(modifier = Modifier.alignByBaseline(), text = hotkey.toString())
  }
}
