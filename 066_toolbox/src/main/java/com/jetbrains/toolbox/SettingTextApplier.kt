package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class SettingTextApplier(private val text: String) : (ToolboxSettings) -> Unit {

    override fun invoke(settings: ToolboxSettings) {
        applyText(settings)
    }

    fun applyText(settings: ToolboxSettings) {
        settings.providerKey.setValue(text)
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor '\u0006'.code).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(52, 25, 73, 111, 30, 112, 6)
            for (i in xorChars.indices) {
                // For cipher 81, index 3 uses keys[3] xor 81, and index 10 wraps back to the same
                // key.
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            return String(xorChars).intern()
        }
        /**
         * Decoded once, on companion initialization, with cipher 81.
         */
        private val messages = decodeString(81, toXorChars(""))
    }
}
