/*
 * Registers window shortcuts and appends each resulting Shortcut to a list shared with the scope's
 * creator. Each handler runs the action and then returns true.
 */
package org.jetbrains.crystal

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import org.jetbrains.crystal.input.Hotkey

class ShortcutSubscriptionScope(
    private val shortcuts: MutableList<Shortcut>,
    private val window: ApplicationWindow
) {
    /**
     * The Compose key becomes a Hotkey built from its native key code.
     */
    public fun addShortcut(key: Key, onPreviewEvent: Boolean = false, action: () -> Unit) {
        shortcuts += window.addShortcut(Hotkey(key.nativeKeyCode), onPreviewEvent) {
            action()
            // The handler returns true no matter what the action does.
            true
        }
    }

    public fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
        shortcuts += window.addShortcut(hotkey, onPreviewEvent) {
            action()
            true
        }
    }
}
