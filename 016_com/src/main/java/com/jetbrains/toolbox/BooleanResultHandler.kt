/*
 * Adapts a (Boolean, String) pair into a stored result on ToolboxController. invoke destructures
 * the pair and passes putResultFor a fixed key plus an object built from two key/value entries.
 * All keys come from the companion's strings array, which is built once at class load: decodeBlock
 * splits each block into chunks and decode transforms every character. The indices used in invoke
 * must stay within the size of that combined array.
 */
package com.jetbrains.toolbox

internal class BooleanResultHandler(private val controller: ToolboxController) : (Pair<Boolean, String>) -> Unit {
    override fun invoke(x: Pair<Boolean, String>) {
        val (result, queryID) = x
        // The boolean and the query ID go into one object, so the stored result pairs the outcome
        // with the request it answers.
        controller.putResultFor(strings[2], objectOf(strings[1] to result, strings[3] to queryID))
    }

    private companion object {
        // String constants are kept XOR-encoded and decoded when the class is loaded.
        private val strings: Array<String> = (decodeBlock("", 36, 38) + decodeBlock("", 17, 21)).toTypedArray()

        // Splits a block of length-prefixed chunks (the first length is given) and decodes each chunk.
        private fun decodeBlock(block: String, firstLength: Int, seed: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = 0
            while (true) {
                result.add(decode(seed, block.substring(index, index + length)))
                index += length
                if (index >= block.length) break
                // After each chunk, the next character of the block gives the length of the
                // following chunk; only the first length is passed in. The loop ends once index
                // reaches or passes the block end.
                length = block[index].code
                index++
            }
            return result
        }

        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A chunk shorter than two characters gets an extra XOR with a fixed value before the
            // main loop, so its single character is transformed twice.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1e).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 30
                    1 -> 59
                    2 -> 108
                    3 -> 26
                    4 -> 19
                    5 -> 12
                    else -> 30
                }
                // The key repeats every 7 positions and is combined with seed first, so with seed
                // 38, index 8 (8 % 7 = 1) is XORed with 38 xor 59.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
