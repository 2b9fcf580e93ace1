/*
 * Lays out one tooltip row: optional tooltip text, then every hotkey's string joined by slashes,
 * with both texts aligned on a shared baseline.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.input.Hotkey

private class HotkeyTooltipRowContent(
    private val tooltip: String?,
    private val hotkeys: Array<Hotkey>
) {
    @Composable
    operator fun RowScope.invoke() {
        if (tooltip != null) {
            // A non-filling weight lets the tooltip shrink to leave room for the hotkeys without
            // stretching.
            Text(tooltip, Modifier.alignByBaseline().weight(1f, fill = false))
        }
        SecondaryText(
            hotkeys.joinToString(separator = "/") { it.toString() },
            Modifier.alignByBaseline()
        )
    }
}
