package com.jetbrains.toolbox

internal class ValueSetter(private val value: String) : (ConfigFile) -> Unit {
    override fun invoke(cfg: ConfigFile) {
        applyTo(cfg)
    }

    fun applyTo(cfg: ConfigFile) {
        cfg.setPrimary(value)
    }
    companion object {
        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Strings shorter than two chars get an extra XOR on the first char
            if (chars.size < 2) chars[0] = (chars[0].code xor '\u000b'.code).toChar()
            return chars
        }

        private fun decodeString(cipher: Int, xorChars: CharArray): String {
            val keys = intArrayOf(34, 65, 23, 57, 57, 126, 11)
            for (i in xorChars.indices) {
                // The mask is keys[i % 7] xor cipher; with cipher 101, index 0 uses 34 xor 101.
                val xor = keys[i % keys.size] xor cipher
                xorChars[i] = (xorChars[i].code xor xor).toChar()
            }
            return String(xorChars).intern()
        }
        /**
         * Decoded once, when the companion initializes.
         */
        private val messages = decodeString(101, toXorChars(""))
    }
}
