package org.jetbrains.crystal

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.unit.DpSize
import org.jetbrains.crystal.input.Hotkey
import java.awt.FileDialog
import java.awt.Window

/**
 * The application's window as the kit's components see it: its AWT window and size, and the
 * shortcuts registered on it.
 */
interface ApplicationWindow {
    val window: Window?
    val handle: Long
    val size: Size
    val dpSize: DpSize

    /** What a key event of each type does when no shortcut takes it. */
    val defaultKeyAction: MutableMap<KeyEventType, (KeyEvent) -> Boolean>

    fun createFileDialog(): FileDialog

    /** Runs [action] without the window hiding when it loses focus meanwhile. */
    fun preventWindowFocusLoss(action: () -> Unit)

    /** [action] returns true when it consumed the key event. */
    fun addShortcut(hotkey: Hotkey, onPreviewEvent: Boolean, action: () -> Boolean): Shortcut

    fun removeShortcut(shortcut: Shortcut)
}

/**
 * A hotkey registered on an [ApplicationWindow]; [action] returns true when it consumed the event.
 */
class Shortcut(
    val hotkey: Hotkey,
    val isOnPreviewEvent: Boolean,
    val action: () -> Boolean,
)

/**
 * The window of the composition; reading it outside one throws.
 */
val LocalApplicationWindow: ProvidableCompositionLocal<ApplicationWindow> = staticCompositionLocalOf {
    error("No ApplicationWindow provided")
}
