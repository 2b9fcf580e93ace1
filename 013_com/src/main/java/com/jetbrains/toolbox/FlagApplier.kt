/*
 * Callback that captures a boolean flag and a string value, then applies both to whichever
 * SettingsStore it is later invoked with, through that store's setOption. invoke only delegates to
 * applyFlag. The companion's paramName is decoded once, at class initialisation, and neither
 * method reads it.
 */
package com.jetbrains.toolbox

/**
 * Passes [flag] and [value] to the given [SettingsStore].
 */
private class FlagApplier(private val flag: Boolean, private val value: String) :
    Function1<SettingsStore, Unit> {

    companion object {
        private val paramName = decodeString(
            16,
            xorKeyChars("")
        )

        private fun xorKeyChars(keyChars: String): CharArray {
            val chars = keyChars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 47).toChar()
            }
            return chars
        }

        /**
         * Same in-place XOR as the other helpers: index 7 wraps to the key for index 0, because
         * the key is picked by index % 7.
         */
        private fun decodeString(decodeFactor: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) return String(chars).intern()
                var char = chars[index]
                val key = when (index % 7) {
                    0 -> 74
                    1 -> 64
                    2 -> 75
                    3 -> 23
                    4 -> 111
                    5 -> 78
                    else -> 47
                }
                var xorChar = decodeFactor xor key
                var decodedChar = char.code xor xorChar
                val s16Chars = decodedChar.toChar()
                chars[index++] = s16Chars
            }
        }
    }

    override fun invoke(settings: SettingsStore) {
        applyFlag(settings)
    }

    fun applyFlag(settings: SettingsStore) {
        // No check is made on value. Empty or repeated values reach setOption as given.
        settings.setOption(flag, value)
    }
}
