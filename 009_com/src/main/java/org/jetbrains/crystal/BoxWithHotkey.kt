/*
 * Ties keyboard shortcuts to the lifetime of a composable. DisposableShortcutSubscription runs a
 * registration block inside a DisposableEffect and removes the collected shortcuts from the window
 * when the effect is disposed. HotkeyEffect registers a hotkey and each of its aliases with one
 * shared action. BoxWithHotkey does this and also wraps content in a tooltip.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import org.jetbrains.crystal.input.Hotkey

@Composable
fun DisposableShortcutSubscription(vararg input: Any?, block: ShortcutSubscriptionScope.() -> Unit) {
    val window = LocalApplicationWindow.current

    // The whole input array is used as a single effect key
    DisposableEffect(input) {
        // The list is handed to the scope; whatever it holds at disposal is removed from the
        // window.
        val shortcuts = mutableListOf<Any>()
        ShortcutSubscriptionScope(shortcuts, window).block()
        onDispose {
            // Runs when the input keys change or the caller leaves composition, so old shortcuts
            // do not keep firing alongside new ones.
            shortcuts.forEach { window.removeShortcut(it) }
        }
    }
}

@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey, action = action)
        hotkey.aliases.forEach {
            addShortcut(it, action = action)
        }
    }
}

@Composable
fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, action: () -> Unit, block: @Composable () -> Unit) {
    HotkeyEffect(hotkey, action)
    TooltipArea(
        tooltip = { HotkeyTooltip(tooltip, hotkey) },
        content = { block() }
    )
}
