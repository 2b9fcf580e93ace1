package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

internal class SettingValueApplier(private val value: String) : (ToolboxSettings) -> Unit {

    override fun invoke(settings: ToolboxSettings) {
        applySetting(settings)
    }

    fun applySetting(settings: ToolboxSettings) {
        settings.providerKey.setValue(value)
    }

    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor 'D'.code).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(86, 35, 47, 72, 35, 86, 68)
            for (i in xorChars.indices) {
                // Indices wrap every seven chars, so index 7 reuses keys[0] xor cipher.
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            // intern returns the pooled canonical instance, so equal decoded strings share one
            // object.
            return String(xorChars).intern()
        }
        private val messages = decodeString(46, toXorChars(""))
    }
}
