/*
 * Wraps a SelfApi as a suspending callback. Each UpdateConfig it receives is passed to dispatch
 * along with the first entry of a string table, which the companion decodes once when the class is
 * initialized.
 */
package com.jetbrains.toolbox

internal class SelfApiDataLambda(private val selfApi: SelfApi) : suspend (UpdateConfig) -> Unit {
    override suspend fun invoke(value: UpdateConfig) {
        selfApi.dispatch(strings[0], value)
    }

    private companion object {
        private val strings = initStrings()

        // Decodes the table of length-prefixed encoded strings.
        private fun initStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '\u0017'.code
            // Starting at -1 lets the increment at the top of the loop land on index 0. On later
            // passes the same increment steps over the length character just read.
            var position = -1

            while (true) {
                position++
                decoded[count++] = decrypt(44, toCharBuffer(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                // The character after each chunk holds the next chunk's length as its character
                // code.
                chunkLength = encoded[position].code
            }

            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toCharBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1a).toChar()
            }
            return chars
        }

        private fun decrypt(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val charCode = chars[index].code
                val key = when (index % 7) {
                    0 -> 0x32
                    1 -> 0x21
                    2 -> 0x41
                    3 -> 0x19
                    4 -> 0x44
                    5 -> 0x69
                    else -> 0x1a
                }
                // The mask is the seed XOR the cyclic key; with seed 44 (0x2C) at index 0 it is
                // 0x2C xor 0x32 = 0x1E.
                chars[index] = (charCode xor (value xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
