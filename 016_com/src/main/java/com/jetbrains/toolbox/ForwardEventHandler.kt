/*
 * Passes each incoming fR event unchanged to ToolboxController.putResultFor under a fixed key. The
 * key comes from the companion's strings array. That array is built once at class load from a
 * single block: decodeBlock splits it into chunks and decode transforms each character. invoke
 * reads index 1, so the decoded array needs at least two entries.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ForwardEventHandler(private val controller: ToolboxController) : (fR) -> Unit {
    override fun invoke(event: fR) {
        // The event object itself is stored here, with no conversion.
        controller.putResultFor(strings[1], event)
    }

    private companion object {
        // String constants are kept XOR-encoded and decoded when the class is loaded.
        private val strings: Array<String> = decodeBlock("", 2, 5).toTypedArray()

        // Splits a block of length-prefixed chunks (the first length is given) and decodes each chunk.
        private fun decodeBlock(block: String, firstLength: Int, seed: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = 0
            while (true) {
                result.add(decode(seed, block.substring(index, index + length)))
                index += length
                if (index >= block.length) break
                // Chunk lengths after the first are read from the block itself, one character
                // before each chunk.
                length = block[index].code
                index++
            }
            return result
        }

        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A chunk of length one gets an additional fixed XOR before the positional pass.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2f).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 93
                    1 -> 56
                    2 -> 37
                    3 -> 27
                    4 -> 13
                    5 -> 50
                    else -> 47
                }
                // Position i picks its key from i % 7, and the key is combined with seed; with
                // seed 5, index 2 is XORed with 5 xor 37.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
