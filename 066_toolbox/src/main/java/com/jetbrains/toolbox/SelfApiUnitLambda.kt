/*
 * Wraps a SelfApi as a suspending Unit callback that calls the no-argument dispatch on every
 * invocation. Its companion also decodes a two-entry string table with the length-prefixed,
 * XOR-masked scheme.
 */
package com.jetbrains.toolbox

internal class SelfApiUnitLambda(private val selfApi: SelfApi) : suspend (Unit) -> Unit {
    override suspend fun invoke(value: Unit) {
        selfApi.dispatch()
    }

    private companion object {
        private val strings = initStrings()

        // Decodes the table of length-prefixed encoded strings.
        private fun initStrings(): Array<String> {
            // Sized for two entries; a third chunk would overflow the array.
            val decoded = arrayOfNulls<String>(2)
            var count = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '\n'.code
            // Set to -1 so that the first increment points position at index 0.
            var position = -1

            while (true) {
                position++
                decoded[count++] = decrypt(93, toCharBuffer(encoded.substring(position, position + chunkLength)))
                // After the chunk, position lands on the next length character, or past the end,
                // which ends the loop.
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
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decrypt(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val charCode = chars[index].code
                val key = when (index % 7) {
                    0 -> 0x8
                    1 -> 0x3a
                    2 -> 0xd
                    3 -> 0x3
                    4 -> 0x67
                    5 -> 0x69
                    else -> 0x4a
                }
                // With seed 93 (0x5D) at index 6 the else branch applies: 0x5D xor 0x4A = 0x17.
                chars[index] = (charCode xor (value xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
