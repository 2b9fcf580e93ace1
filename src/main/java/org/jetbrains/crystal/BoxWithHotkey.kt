/*
 * Registers keyboard shortcuts on the current application window while a composable is active and
 * removes them when it leaves composition. DisposableShortcutSubscription collects shortcuts added
 * by its block into a list, HotkeyEffect adds a hotkey plus its aliases through it, and
 * BoxWithHotkey pairs that registration with a hover tooltip.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import org.jetbrains.crystal.input.Hotkey

@Composable
public fun DisposableShortcutSubscription(vararg input: Any?, block: ShortcutSubscriptionScope.() -> Unit) {
    val window = LocalApplicationWindow.current
    DisposableEffect(input) {
        val shortcuts = ArrayList<Shortcut>()
        ShortcutSubscriptionScope(shortcuts, window).block()
        onDispose {
            // Only shortcuts recorded in this list by the block are removed from the window.
            shortcuts.forEach(window::removeShortcut)
        }
    }
}

@Composable
public fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey, action = action)
        // Each alias triggers the same action as the primary hotkey.
        for (alias in hotkey.aliases) {
            addShortcut(alias, action = action)
        }
    }
}

@Composable
public fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, action: () -> Unit, block: @Composable () -> Unit) {
    HotkeyEffect(hotkey, action)

    TooltipArea(tooltip = {
        HotkeyTooltip(tooltip, hotkey)
    }) {
        block()
    }
}
