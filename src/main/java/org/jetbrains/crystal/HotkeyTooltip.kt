/*
 * Shows a rich tooltip row with an optional description followed by the hotkeys. Each hotkey's
 * toString is joined with "/", so two hotkeys render as "X/Y".
 */
package org.jetbrains.crystal

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
internal fun HotkeyTooltip(tooltip: String?, vararg hotkeys: Hotkey) {
    RichTooltip {
        HorizontalZebra(
            spacing = 1.unit
        ) {
            // If the tooltip is null, only the hotkeys show. Otherwise weight(1f) gives the
            // description the leftover width.
            if (tooltip != null) {
                Text(
                    modifier = Modifier.alignByBaseline().weight(1f),
                    text = tooltip
                )
            }
            // Baseline alignment keeps the two text styles on one line.
            SecondaryText(
                modifier = Modifier.alignByBaseline(),
                text = hotkeys.joinToString(separator = "/") { it.toString() }
            )
        }
    }
}
