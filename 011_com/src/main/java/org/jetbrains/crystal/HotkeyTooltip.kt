/*
 * Renders a tooltip with the optional tooltip text followed by all hotkeys joined by slashes, with
 * both texts aligned on a shared baseline.
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun HotkeyTooltip(
  tooltip: String?,
  hotkeys: Array<Hotkey>
) {
  RichTooltip {
    HorizontalZebra(1.unit) {
      if (tooltip != null)
        // With fill set to false, the weight lets the text shrink to leave room for the hotkeys
        // but never stretches it wider than it needs.
        Text(tooltip, Modifier.alignByBaseline().weight(1f, fill = false))
      SecondaryText(hotkeys.joinToString(separator = "/") { it.toString() }, Modifier.alignByBaseline())
    }
  }
}
