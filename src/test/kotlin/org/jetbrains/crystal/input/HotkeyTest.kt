/*
 * Builds a Hotkey from AWT key codes and checks matches against Compose key-down events. The right
 * key with exactly Ctrl matches; an extra Shift, a missing Ctrl or another key does not.
 */
package org.jetbrains.crystal.input

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import java.awt.event.KeyEvent as AwtKeyEvent

class HotkeyTest {
    /**
     * Only Ctrl and Shift are set here; every other modifier keeps the constructor's default.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun press(key: Key, ctrl: Boolean = false, shift: Boolean = false) =
        KeyEvent(key = key, type = KeyEventType.KeyDown, isCtrlPressed = ctrl, isShiftPressed = shift)

    @Test
    fun `a hotkey matches its key with exactly its modifiers`() {
        // The tab switch's shortcut for the next tab.
        val changeTab = Hotkey(AwtKeyEvent.VK_CONTROL, AwtKeyEvent.VK_TAB)

        assertTrue(changeTab.matches(press(Key.Tab, ctrl = true)))
        assertFalse(changeTab.matches(press(Key.Tab, ctrl = true, shift = true)))
        assertFalse(changeTab.matches(press(Key.Tab)))
        assertFalse(changeTab.matches(press(Key.Q, ctrl = true)))
    }
}
