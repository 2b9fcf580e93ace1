/*
 * Provides the composition local that holds the key handler, and the check that decides whether a
 * key event fits a hotkey.
 */
@file:JvmName("KeyEventHandlerKt")

package org.jetbrains.crystal.hotkeys

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.KeyboardModifiers
import org.jetbrains.crystal.input.toInputKey

/**
 * Reading this with no provider above it throws, so a handler must be provided higher in the
 * composition.
 */
val LocalKeyEventHandler = compositionLocalOf<KeyEventHandler> {
    error("No Key event Handler provided")
}

fun matches(event: KeyEvent, hotkey: Hotkey): Boolean {
    if (hotkey.key != event.key.toInputKey()) {
        return false
    }
    // Builds the set of modifiers held during the event so it can be compared with the hotkey's
    // set.
    val eventModifiers = KeyboardModifiers.create(
        isCtrlPressed = event.isCtrlPressed,
        isMetaPressed = event.isMetaPressed,
        isAltPressed = event.isAltPressed,
        isShiftPressed = event.isShiftPressed,
    )
    // The modifier sets must be equal, so pressing Ctrl+Shift does not match a hotkey that has
    // only Ctrl.
    return hotkey.modifiers == eventModifiers

}
