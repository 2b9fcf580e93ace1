/*
 * Registers actions as window hotkeys and appends each Shortcut the window returns to a list
 * supplied by whoever creates this scope, so registrations accumulate there.
 */
package org.jetbrains.crystal

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.nativeKeyCode
import org.jetbrains.crystal.input.Hotkey

class ShortcutSubscriptionScope internal constructor(
  private val shortcuts: MutableList<Shortcut>,
  private val window: ApplicationWindow,
) {
  @OptIn(ExperimentalComposeUiApi::class)
  fun addShortcut(key: Key, onPreviewEvent: Boolean, action: () -> Unit) {
    // The Key becomes a Hotkey through its native key code, and the wrapped handler returns true
    // after every action.
    shortcuts += window.addShortcut(Hotkey(key.nativeKeyCode), onPreviewEvent) {
      action()
      true
    }
  }

  @OptIn(ExperimentalComposeUiApi::class)
  fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean = false, action: () -> Unit) {
    shortcuts += window.addShortcut(hotkey, onPreviewEvent) {
      action()
      true
    }
  }
}
