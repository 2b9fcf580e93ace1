/*
 * Wraps a SelfApi as a suspending callback over a CoroutineScope, forwarding the scope to dispatch
 * with the second decoded string. The string table is built by the same length-prefixed,
 * XOR-masked scheme, with its own seed and key cycle.
 */
package com.jetbrains.toolbox

internal class SelfApiScopeLambda(private val selfApi: SelfApi) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The cast throws ClassCastException unless the scope is an ApplicationStrings.
        selfApi.dispatch(strings[1], scope as ApplicationStrings)
    }

    private companion object {
        private val strings = initStrings()

        // Decodes the table of length-prefixed encoded strings.
        private fun initStrings(): Array<String> {
            // Room for three entries; a fourth chunk would overflow the array.
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            var chunkLength = '/'.code
            var position = -1

            while (true) {
                position++
                decoded[count++] = decrypt(88, toCharBuffer(encoded.substring(position, position + chunkLength)))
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
            // A single-character chunk gets an extra XOR with 0x4e before decrypt applies the
            // cyclic mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        private fun decrypt(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val charCode = chars[index].code
                // Keys repeat every seven characters, so index 9 reuses the key for index 2.
                val key = when (index % 7) {
                    0 -> 0x2e
                    1 -> 0x40
                    2 -> 0x5c
                    3 -> 0x30
                    4 -> 0x7e
                    5 -> 0x46
                    else -> 0x4e
                }
                chars[index] = (charCode xor (value xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
