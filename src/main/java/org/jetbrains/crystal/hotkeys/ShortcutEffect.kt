package org.jetbrains.crystal.hotkeys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey

/**
 * Registers [hotkey] (and its aliases) while composed; [onAction] answers whether it handled the
 * key, and an unhandled key goes on to older shortcuts. The latest [onAction] is the one called.
 */
@Composable
fun ShortcutEffect(hotkey: Hotkey, onPreviewEvent: Boolean = false, onAction: () -> Boolean) {
    val keyEventHandler = LocalKeyEventHandler.current
    val action by rememberUpdatedState(onAction)
    DisposableEffect(keyEventHandler, hotkey, onPreviewEvent) {
        val shortcuts = (listOf(hotkey) + hotkey.aliases).map { Shortcut(it, onPreviewEvent) { action() } }
        shortcuts.forEach { keyEventHandler.addShortcut(it) }
        onDispose {
            shortcuts.forEach { keyEventHandler.removeShortcut(it) }
        }
    }
}
