package org.jetbrains.crystal.input

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * A key with the modifier keys held with it, as AWT key codes (`KeyEvent.VK_*`). [aliases] are
 * other hotkeys that do the same.
 */
class Hotkey(
    val modifiers: List<Int>,
    val key: Int,
    val aliases: List<Hotkey> = emptyList(),
) {
    constructor(key: Int) : this(emptyList(), key)

    constructor(modifier: Int, key: Int) : this(listOf(modifier), key)

    /**
     * True when [event] is this key with exactly these modifiers: Ctrl+Shift+A does not match
     * Ctrl+A.
     */
    fun matches(event: KeyEvent): Boolean =
        event.key.nativeKeyCode == key &&
            event.isCtrlPressed == (AwtKeyEvent.VK_CONTROL in modifiers) &&
            event.isMetaPressed == (AwtKeyEvent.VK_META in modifiers) &&
            event.isAltPressed == (AwtKeyEvent.VK_ALT in modifiers) &&
            event.isShiftPressed == (AwtKeyEvent.VK_SHIFT in modifiers)

    /** The keys as the platform names them, joined by "+", e.g. "Ctrl+Shift+Tab". */
    override fun toString(): String = (modifiers + key).joinToString("+") { AwtKeyEvent.getKeyText(it) }

    override fun equals(other: Any?): Boolean =
        other is Hotkey && other.modifiers.toSet() == modifiers.toSet() && other.key == key && other.aliases == aliases

    override fun hashCode(): Int = (modifiers.toSet().hashCode() * 31 + key) * 31 + aliases.hashCode()
}

/** The platform's usual shortcut modifier: Meta (Command) on macOS, Ctrl elsewhere. */
val CONTROL_OR_META: Int =
    if (System.getProperty("os.name").orEmpty().lowercase().startsWith("mac")) AwtKeyEvent.VK_META else AwtKeyEvent.VK_CONTROL

/** The key code of the digit key [digit] (0 to 9) of the main keyboard. */
fun VK(digit: Int): Int = AwtKeyEvent.VK_0 + digit
