/*
 * Implements a function over ToolboxSettings that clears the provider key by writing an empty
 * value into it; invoking the object and calling clearSettings do the same thing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal object EmptySettingsReset : (ToolboxSettings) -> Unit {
    private val messages = decodeString(63, toXorChars(""))

    override fun invoke(settings: ToolboxSettings) {
        clearSettings(settings)
    }

    fun clearSettings(settings: ToolboxSettings) {
        settings.providerKey.setValue("")
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        // Strings shorter than two chars get an extra XOR on the first char
        if (chars.size < 2) chars[0] = (chars[0].code xor '%'.code).toChar()
        return chars
    }

    private fun decodeString(cipher: Int, xorChars: CharArray): String {
        val keys = intArrayOf(85, 103, 82, 4, 78, 5, 37)
        for (i in xorChars.indices) {
            // Each char is XORed with a key chosen by its index modulo seven, XORed with cipher,
            // so index 8 reuses keys[1].
            val xor = keys[i % keys.size] xor cipher
            xorChars[i] = (xorChars[i].code xor xor).toChar()
        }
        return String(xorChars).intern()
    }
}
