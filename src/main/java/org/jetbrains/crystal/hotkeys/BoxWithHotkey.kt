/*
 * Binds keyboard shortcuts to composables for as long as they stay in the composition.
 * DisposableShortcutSubscription runs a registration block against the handler from
 * LocalKeyEventHandler and, on dispose, removes every shortcut left in its list. HotkeyEffect
 * registers a hotkey plus its aliases through it, and BoxWithHotkey pairs that with
 * tooltip-wrapped content.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.foundation.TooltipArea
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.desktop.hotkeys.Hotkey

@Composable
fun DisposableShortcutSubscription(vararg input: Any, block: ShortcutSubscriptionScope.() -> Unit) {
    val shortcutHandler = LocalKeyEventHandler.current
    // Keyed on the argument array itself, not on its elements
    DisposableEffect(input) {
        val shortcuts = mutableListOf<Shortcut>()
        // The scope gets the same list that onDispose walks, so whatever the block records there
        // is unregistered together.
        ShortcutSubscriptionScope(shortcutHandler, shortcuts).block()
        onDispose {
            shortcuts.forEach { shortcutHandler.removeShortcut(it) }
        }
    }
}
@Composable
fun HotkeyEffect(hotkey: Hotkey, action: () -> Unit) {
    DisposableShortcutSubscription(hotkey) {
        addShortcut(hotkey, action = action)
        // Each alias is a separate shortcut sharing one action.
        hotkey.aliases.forEach {
            addShortcut(it, action = action)
        }
    }
}

@Composable
fun BoxWithHotkey(hotkey: Hotkey, tooltip: String, modifier: Modifier = Modifier, action: () -> Unit, block: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            HotkeyTooltip(tooltip, hotkey)
        },
        modifier = modifier
    ) {
        block()
    }

    // Called outside TooltipArea's content, so the hotkey stays registered whether or not the
    // tooltip shows.
    HotkeyEffect(hotkey, action)
}
