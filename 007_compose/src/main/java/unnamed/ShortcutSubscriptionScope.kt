/*
 * Lets callers register window shortcuts in one scope: each addShortcut call registers the action
 * with the window and appends the returned Shortcut to the list passed in.
 */
package unnamed

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode

import org.jetbrains.crystal.ApplicationWindow
import org.jetbrains.crystal.Shortcut
import org.jetbrains.crystal.input.Hotkey

class ShortcutSubscriptionScope(private val shortcuts: MutableList<Shortcut>, private val window: ApplicationWindow) {
  /**
   * Builds a Hotkey from only the key's native key code, then registers it the same way as the
   * Hotkey overload.
   */
  fun addShortcut(key: Key, onPreviewEvent: Boolean = true, action: () -> Unit) {
    shortcuts.add(window.addShortcut(
      Hotkey(
        keyCode = key.nativeKeyCode
      ),
      onPreviewEvent = onPreviewEvent,
      action = action
    ))
  }

  fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = true, action: () -> Unit) {
    shortcuts.add(window.addShortcut(
      hotkey,
      onPreviewEvent,
      action
    ))
  }
}
