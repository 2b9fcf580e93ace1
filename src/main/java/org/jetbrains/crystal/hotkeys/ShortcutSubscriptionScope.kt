/*
 * Registers shortcuts with a key handler and also adds each one to the list passed in by the
 * caller. Actions that return Unit are wrapped so that they always consume the event. A handler
 * added through addShortcutHandler can return false to pass the event on.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.ui.input.key.Key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import org.jetbrains.crystal.input.toInputKey

class ShortcutSubscriptionScope(
    private val keyEventHandler: KeyEventHandler,
    private val addedShortcuts: MutableList<Shortcut>,
) {
    fun addShortcut(key: Key, onPreviewEvent: Boolean, action: () -> Unit) {
        addShortcut(Hotkey(key.toInputKey()), onPreviewEvent, action)
    }

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        with(Shortcut(hotkey, onPreviewEvent) {
            // Because this returns true, a matching action always stops dispatch, so older
            // shortcuts on the same hotkey never run.
            action()
            true
        }) {
            keyEventHandler.addShortcut(this)
            addedShortcuts += this
        }
    }

    /** Like [addShortcut], but [handler] says whether it consumed the event. */
    fun addShortcutHandler(key: Key, onPreviewEvent: Boolean, handler: () -> Boolean) {
        with(Shortcut(Hotkey(key.toInputKey()), onPreviewEvent, handler)) {
            keyEventHandler.addShortcut(this)
            addedShortcuts += this
        }
    }
}
