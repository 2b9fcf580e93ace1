/*
 * Models a keyboard shortcut as AWT virtual key codes: a list of modifier codes plus one key code,
 * with optional alias hotkeys kept alongside. toString renders the shortcut through stringify
 * using AWT key names, while matches turns a Compose key event's modifier flags into the same AWT
 * codes before comparing them with the stored ones.
 */
package compose.navigation

import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode

import com.jetbrains.toolbox.OS

import java.awt.event.KeyEvent

class Hotkey(
    private val modifiers: List<Int>,
    private val key: Int,
    val aliases: List<Hotkey> = emptyList()
) {

    constructor(key: Int) : this(emptyList(), key)

    constructor(modifier: Int, key: Int, aliases: List<Hotkey> = emptyList()) : this(
        listOf(modifier), key, aliases
    )

    companion object {
        fun stringify(modifiers: List<Int> = emptyList(), key: Int): String {
            // A bare Space with no modifiers renders as an empty label.
            if (modifiers.isEmpty() && key == KeyEvent.VK_SPACE) return ""

            val items = mutableListOf<String>()
            // Modifier names come first, in list order, then the key name; for example
            // [VK_CONTROL] with VK_S yields AWT's text for Control followed by that for S.
            items += modifiers.map { KeyEvent.getKeyText(it) }
            items += KeyEvent.getKeyText(key)

            return items.joinToString(if (OS.isMac()) "" else "")
        }
    }

    override fun toString(): String = stringify(modifiers, key)

    fun matches(event: ComposeKeyEvent): Boolean {
        // This local list shadows the field and is filled from the event's flags in Alt, Ctrl,
        // Shift, Meta order, so the result does not depend on the order of the stored modifiers.
        val modifiers = mutableListOf<Int>()

        if (event.isAltPressed) modifiers += KeyEvent.VK_ALT
        if (event.isCtrlPressed) modifiers += KeyEvent.VK_CONTROL
        if (event.isShiftPressed) modifiers += KeyEvent.VK_SHIFT
        if (event.isMetaPressed) modifiers += KeyEvent.VK_META

        // Pressed modifiers must contain all the modifiers that should be pressed (extra fine) and same
        // key with the given
        return (modifiers.containsAll(this.modifiers) && (key == event.key.nativeKeyCode))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true
        if (javaClass != other?.javaClass)
            return false

        other as Hotkey

        return modifiers.size == other.modifiers.size and modifiers.containsAll(other.modifiers) and (key ==
                other.key)
    }

    override fun hashCode(): Int {
        var result = modifiers.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }
}
