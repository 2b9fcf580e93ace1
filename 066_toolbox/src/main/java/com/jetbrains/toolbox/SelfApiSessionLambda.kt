/*
 * Wraps a SelfApi as a suspending callback that receives a Defaults2 session and wraps it in a
 * ResourceHolder. It dispatches that holder with the second decoded string, then suspends until
 * the awaited result of SelfApi.gate is ready.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2

internal class SelfApiSessionLambda(private val selfApi: SelfApi) : suspend (Defaults2) -> Unit {
    override suspend fun invoke(session: Defaults2) {
        selfApi.dispatch(strings[1], ResourceHolder(session))
        // Waiting comes after dispatch, so the callback resumes only when the gate's result is
        // ready, not merely when dispatch returns.
        SelfApi.gate(selfApi).await()
    }

    private companion object {
        private val strings = initStrings()

        // Decodes the table of length-prefixed encoded strings.
        private fun initStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = "".length
            // The first chunk's length is fixed here at 10; every later length is read from the
            // encoded text itself.
            var chunkLength = '\n'.code
            var position = -1

            while (true) {
                position++
                decoded[count++] = decrypt(52, toCharBuffer(encoded.substring(position, position + chunkLength)))
                // Moves position onto the length character that follows the chunk; reaching the
                // end stops the loop.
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
                chars[0] = (chars[0].code xor 0x57).toChar()
            }
            return chars
        }

        private fun decrypt(value: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val charCode = chars[index].code
                val key = when (index % 7) {
                    // With seed 52 (0x34) at index 0 the mask is 0x34 xor 0x0B = 0x3F.
                    0 -> 0xb
                    1 -> 0x45
                    2 -> 0x1c
                    3 -> 0x62
                    4 -> 0x7f
                    5 -> 0x48
                    else -> 0x57
                }
                chars[index] = (charCode xor (value xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
