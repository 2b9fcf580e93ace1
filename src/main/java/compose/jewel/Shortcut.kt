/*
 * Binds a hotkey and its aliases to one action, and wraps content in a tooltip that names the
 * hotkey.
 */
package compose.jewel

import androidx.compose.foundation.BoxWithTooltip
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.input.Hotkey
import org.jetbrains.crystal.DisposableShortcutSubscription

@Composable
fun HotkeyEffect(
    hotkey: Hotkey,
    action: () -> Unit
) {
    DisposableShortcutSubscription(hotkey) {
        // Each alias gets the same action as the main hotkey, so pressing any of them triggers it.
        addShortcut(hotkey, true, action)
        hotkey.aliases.forEach { alias ->
            addShortcut(alias, true, action)
        }
    }
}

@Composable
fun BoxWithHotkey(
    hotkey: Hotkey,
    tooltip: String,
    action: () -> Unit,
    block: @Composable (() -> Unit)
) {
    HotkeyEffect(hotkey, action)
    BoxWithTooltip(
        tooltip = { HotkeyTooltip(tooltip, hotkey) },
    ) {
        block()
    }
}
