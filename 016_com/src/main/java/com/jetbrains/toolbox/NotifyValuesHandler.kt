/*
 * Turns a ModelPair into a two-entry object and stores it on ToolboxController under a fixed key
 * through putResultFor. The entry keys and the result key come from the companion's strings array.
 * That array joins two blocks decoded with different seeds at class load. The indices 0, 1 and 3
 * used by invoke must exist in the combined array.
 */
package com.jetbrains.toolbox

internal class NotifyValuesHandler(private val controller: ToolboxController) : (ModelPair) -> Unit {
    override fun invoke(model: ModelPair) {
        // model.first and model.second go under separate keys, so readers of the result find them
        // by name rather than by position.
        controller.putResultFor(strings[1], objectOf(strings[3] to model.first, strings[0] to model.second))
    }

    private companion object {
        // String constants are kept XOR-encoded and decoded when the class is loaded.
        private val strings: Array<String> = (decodeBlock("", 4, 35) + decodeBlock("", 2, 51)).toTypedArray()

        // Splits a block of length-prefixed chunks (the first length is given) and decodes each chunk.
        private fun decodeBlock(block: String, firstLength: Int, seed: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = 0
            while (true) {
                result.add(decode(seed, block.substring(index, index + length)))
                index += length
                if (index >= block.length) break
                // Every chunk except the first is preceded by one character holding its length.
                length = block[index].code
                index++
            }
            return result
        }

        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // With fewer than two characters, the sole character is XORed once more before the
            // loop.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 17
                    1 -> 118
                    2 -> 43
                    3 -> 1
                    4 -> 24
                    5 -> 91
                    else -> 21
                }
                // The seed is mixed into a key that cycles every 7 positions; with seed 35, index
                // 4 is XORed with 35 xor 24.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
