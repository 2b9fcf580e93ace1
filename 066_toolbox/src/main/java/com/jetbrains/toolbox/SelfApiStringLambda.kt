/*
 * Wraps a SelfApi as a suspending callback over strings. It calls the no-argument dispatch only
 * when the incoming value equals the second entry of its decoded table, and ignores any other
 * value.
 */
package com.jetbrains.toolbox

internal class SelfApiStringLambda(private val selfApi: SelfApi) : suspend (String) -> Unit {
    override suspend fun invoke(value: String) {
        // Kotlin == compares content via equals, so the match does not depend on interning.
        if (value == strings[1]) {
            selfApi.dispatch()
        }
    }

    private companion object {
        private val strings = initStrings()

        // Decodes the table of length-prefixed encoded strings.
        private fun initStrings(): Array<String> {
            // The table has three slots, filled in the order the chunks appear.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '\n'.code
            var position = -1

            while (true) {
                position++
                decoded[count++] = decrypt(121, toCharBuffer(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }

            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun toCharBuffer(str: String): CharArray {
            val chars = str.toCharArray()
            if (chars.size < 2) {
                // Only chunks shorter than two characters receive this extra XOR with 0x6d.
                chars[0] = (chars[0].code xor 0x6d).toChar()
            }
            return chars
        }

        private fun decrypt(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val charCode = chars[index].code
                val key = when (index % 7) {
                    0 -> 0x15
                    1 -> 0x4a
                    2 -> 0xd
                    3 -> 0x6b
                    4 -> 0x12
                    5 -> 0x37
                    else -> 0x6d
                }
                // Seed 121 is 0x79; at index 2 the mask is 0x79 xor 0x0D = 0x74.
                chars[index] = (charCode xor (value xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
