/*
 * Composes two ShortcutEffects for Shift+Up against one KeyEventHandlerImpl in an off-screen scene
 * and drives the handler directly with key events. The second, conditional effect is the newer one
 * and is asked first. When its action returns false, the key falls through to the first effect.
 * Once the second effect leaves composition, only the first remains. Each state change is followed
 * by render so the composition catches up before the next key.
 */
package org.jetbrains.crystal.hotkeys

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.Density
import com.jetbrains.toolbox.desktop.hotkeys.Hotkey
import com.jetbrains.toolbox.desktop.input.InputKey
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ShortcutEffectTest {
    companion object {
        init {
            // No display is needed: the test draws nothing on screen.
            System.setProperty("java.awt.headless", "true")
        }
    }

    /**
     * Builds a key-down Up event with or without Shift; the constructor with modifier flags needs
     * the internal-API opt-in.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun up(shift: Boolean) = KeyEvent(key = Key.DirectionUp, type = KeyEventType.KeyDown, isShiftPressed = shift)
    private val shiftUp = up(shift = true)

    @Test
    fun `a screen's shortcut that declines the key hands it to the older one, and leaves with the screen`() {
        // As the tools page registers its reorder keys: the action answers whether it moved a tool.
        val handler = KeyEventHandlerImpl()
        val hotkey = Hotkey(InputKey.Shift, InputKey.Up)
        // Compose state, so changing these and rendering recomposes the scene's content.
        var reorderable by mutableStateOf(true)
        var showPage by mutableStateOf(true)
        var moved = 0
        var older = 0
        val scene = ImageComposeScene(width = 10, height = 10, density = Density(1f)) {
            CompositionLocalProvider(LocalKeyEventHandler provides handler) {
                // The older effect always consumes the key and counts it.
                ShortcutEffect(hotkey) { older++; true }
                // Returns false without counting once reorderable is false. While it is true,
                // ++moved > 0 both counts the move and returns true.
                if (showPage) ShortcutEffect(hotkey) { reorderable && ++moved > 0 }
            }
        }
        try {
            scene.render()
            // Trace: the page's effect handles the key (moved 1) and the older one is never asked
            // (older 0).
            assertTrue(handler.handleKeyEvent(shiftUp))
            assertEquals(1 to 0, moved to older)

            // The page's action reads the latest state: once it can't reorder, the key goes on.
            reorderable = false
            scene.render()
            assertTrue(handler.handleKeyEvent(shiftUp))
            assertEquals(1 to 1, moved to older)

            showPage = false
            scene.render()
            // With the page gone, only the older effect is left to handle the key.
            handler.handleKeyEvent(shiftUp)
            assertEquals(1 to 2, moved to older)
            // Plain Up does not match Shift+Up, so no effect takes it and handleKeyEvent returns
            // false.
            assertFalse(handler.handleKeyEvent(up(shift = false)))
        } finally {
            scene.close()
        }
    }
}
