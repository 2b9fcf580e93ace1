/*
 * Registers keyboard shortcuts on an ApplicationWindow and adds each returned Shortcut to a list
 * owned by the creator. The owner can later reach every shortcut added through this scope.
 */
package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.input.Hotkey

class ShortcutSubscriptionScope internal constructor(
    private val shortcuts: MutableList<Shortcut>,
    private val window: ApplicationWindow
) {

    /**
     * Converts the Compose key to its native key code, then registers the same way as the Hotkey
     * overload.
     */
    fun addShortcut(key: Key, onPreviewEvent: Boolean = true, action: () -> Unit) {
        val shortcut = window.addShortcut(
            hotkey = Hotkey(key = key.nativeKeyCode),
            onPreviewEvent = onPreviewEvent,
            action = action
        )
        // Recording the returned handle is what lets the list owner act on this shortcut later.
        this@ShortcutSubscriptionScope.shortcuts.add(element = shortcut)
    }

    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = true, action: () -> Unit) {
        val shortcut = this@ShortcutSubscriptionScope.window.addShortcut(
            hotkey = hotkey,
            onPreviewEvent = onPreviewEvent,
            action = action
        )
        this@ShortcutSubscriptionScope.shortcuts.add(element = shortcut)
    }
}
