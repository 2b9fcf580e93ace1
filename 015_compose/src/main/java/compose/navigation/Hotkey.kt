/*
 * Represents a keyboard shortcut as AWT virtual key codes: a list of modifier codes, one key code
 * and optional alias shortcuts. It also tests Compose key events against that shortcut. matches
 * turns the event's pressed modifier flags into AWT codes before comparing. equals ignores
 * modifier order. The companion's stringify renders a shortcut from AWT key text, using a small
 * table of texts filled once when the companion initializes.
 */
package compose.navigation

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
    val aliases: List<Hotkey> = emptyList(),
) {
    constructor(modifier: Int, key: Int, aliases: List<Hotkey> = emptyList()) : this(listOf(modifier), key, aliases)
    constructor(key: Int) : this(emptyList(), key)

    @Suppress("SpellCheckingInspection")
    override fun toString(): String {
        return stringify(modifiers, key)
    }

    /**
     * Succeeds when every required modifier is held and the event's native key code equals key, so
     * extra held modifiers are allowed: a Ctrl+S hotkey also matches Ctrl+Shift+S.
     */
    fun matches(key: androidx.compose.ui.input.key.KeyEvent): Boolean {
        val modifiers = buildList {
            if (key.isAltPressed) add(KeyEvent.VK_ALT)
            if (key.isCtrlPressed) add(KeyEvent.VK_CONTROL)
            if (key.isShiftPressed) add(KeyEvent.VK_SHIFT)
            if (key.isMetaPressed) add(KeyEvent.VK_META)
        }
        return modifiers.containsAll(this.modifiers) && this.key == key.key.nativeKeyCode
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Hotkey

        // Equal sizes plus containsAll make the comparison ignore order, so a hotkey with
        // modifiers [Shift, Ctrl] equals one with [Ctrl, Shift].
        return this.modifiers.size == other.modifiers.size && this.modifiers.containsAll(other.modifiers) && this.key == other.key
    }

    override fun hashCode(): Int {
        var result = modifiers.hashCode()
        result = 31 * result + key.hashCode()
        return result
    }

    companion object {
        /**
         * Three texts filled by the init block below; stringify returns the first for a bare
         * Space.
         */
        private var strings = Array(3) { "" }

        private fun decodeString(i: Int, chars: CharArray): String {
            var dupe = i
            for (j in chars.indices) {
                val c = chars[j]
                chars[j] = (c.code xor (dupe xor when (j % 7) {
                    0 -> 94
                    1 -> 34
                    2 -> 3
                    3 -> 106
                    4 -> 75
                    5 -> 66
                    else -> 47
                })).toChar()
            }
            return String(chars).intern()
        }

        private fun decodeChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x2f).toChar()
            }
            return cs
        }

        init {
            var j = 0
            var i = 0
            var fmt = ""
            var sct = fmt.length
            var dct = 5
            while (true) {
                val fmc = fmt.substring(i, i + dct)
                val chars = decodeChars(fmc)
                strings[j] = decodeString(44, chars)
                j++
                i += dct
                if (i >= sct) {
                    break
                }
                dct = fmt[i].code
            }
        }

        /**
         * Returns the stored text for Space with no modifiers; otherwise lists the modifiers' AWT
         * key text in the given order, followed by the key's.
         */
        fun stringify(modifiers: List<Int> = emptyList(), key: Int): String {
            val CS = strings
            if (modifiers.isEmpty() && key == KeyEvent.VK_SPACE) {
                return CS[0]
            }

            val parts = mutableListOf<String>()
            parts.addAll(modifiers.map { KeyEvent.getKeyText(it) })
            parts.add(KeyEvent.getKeyText(key))

            return parts.joinToString(if (OS.isMac()) "" else "")
        }
    }
}
