/*
 * Shows a rich tooltip with optional text next to the given hotkeys, which are formatted and
 * joined with "/", with both parts aligned on a shared baseline.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.hotkeys.format
import org.jetbrains.crystal.RichTooltip
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
fun HotkeyTooltip(
    tooltip: String?,
    vararg hotkeys: Hotkey,

    ) {
    RichTooltip {
        HorizontalZebra(1.unit) {
            if (tooltip != null) {
                // Weight without fill lets long text shrink within the remaining space instead of
                // stretching to fill it.
                Text(text = tooltip, modifier = Modifier.alignByBaseline().weight(1f, fill = false))
            }
            SecondaryText(hotkeys.joinToString("/") { Hotkey.format(it) }, Modifier.alignByBaseline())
        }
    }
}
