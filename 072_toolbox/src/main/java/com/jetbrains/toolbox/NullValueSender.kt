/*
 * Builds a Unit-taking callback that records a result on the router, using a decoded key and
 * newObject() as the value. The key comes from a two-slot table decoded once when the class is
 * initialized. Length-prefixed chunks are cut from the packed text, starting with a 13-char chunk.
 * One-character chunks get an extra XOR with 45, and each char is XORed with 27 combined with a
 * mask chosen by its index modulo 7.
 */
package com.jetbrains.toolbox

private class NullValueSender(commandRouter: CommandRouter) : (Unit) -> Unit {
    private val commandRouter = commandRouter

    override fun invoke(unit: Unit) {
        addResultStatic(this.commandRouter, strings[0], newObject())
    }

    private companion object {
        // Packed chunks; every chunk after the first is preceded by its length as a char
        @Suppress("UNCHECKED_CAST")
        val strings = run {
            val result = arrayOfNulls<String>(2)
            var count = 0
            val packed = ""
            val length = packed.length
            var chunkLength = 13
            var offset = -1
            while (true) {
                offset++
                result[count++] = decodeString(27, prepareKey(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            result as Array<String>
        }
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(45)
                    .toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in 0 until value.size) {
                value[index] =value[index].code.xor(key xor when (index.rem(7)) {
                            // At index 9, 9 rem 7 is 2, so the char is XORed with 27 xor 105,
                            // which is 114.
                            0 -> 2
                            1 -> 101
                            2 -> 105
                            3 -> 21
                            4 -> 11
                            5 -> 10
                            else -> 45
                        }.toInt())

                        .toChar()
            }
            return String(value)
                .intern()
        }
    }
}
