/*
 * Callback that captures one name string and, when invoked with a VmOptions, passes it to that
 * object's setOption. The name is therefore fixed at construction but can be applied to any
 * VmOptions later. invoke delegates to applyName. The companion's paramName is decoded once, at
 * class initialisation, and no method here reads it.
 */
package com.jetbrains.toolbox

/**
 * Passes [name] to the given [VmOptions].
 */
private class NameApplier(private val name: String) : Function1<VmOptions, Unit> {

    companion object {
        private val paramName = decodeString(
            127,
            xorKeyChars("")
        )

        private fun xorKeyChars(keyChars: String): CharArray {
            val chars = keyChars.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 67).toChar()
            }
            return chars
        }

        /**
         * The key repeats every seven chars (index 13 uses the key for 6). Each char becomes char
         * XOR (decodeFactor XOR key).
         */
        private fun decodeString(decodeFactor: Int, chars: CharArray): String {
            var index = 0
            while (true) {
                if (index >= chars.size) return String(chars).intern()
                var char = chars[index]
                val key = when (index % 7) {
                    0 -> 81
                    1 -> 54
                    2 -> 110
                    3 -> 75
                    4 -> 26
                    5 -> 94
                    else -> 67
                }
                var xorChar = decodeFactor xor key
                var decodedChar = char.code xor xorChar
                val s127Chars = decodedChar.toChar()
                chars[index++] = s127Chars
            }
        }
    }

    override fun invoke(p1: VmOptions) {
        applyName(p1)
    }

    fun applyName(options: VmOptions) {
        // The name is passed as given, with no check for empty or repeated values.
        options.setOption(name)
    }
}
