/*
 * Handles a reset request in two steps. It stores an empty object on ToolboxController under a
 * fixed key, then calls reset on the controller's appState. The key comes from a strings array
 * that decodeBlock and decode build once at class load; invoke reads index 1, so that array needs
 * two entries.
 */
package com.jetbrains.toolbox

internal class ResetStateHandler(private val controller: ToolboxController) : (EntryPath) -> Unit {
    override fun invoke(entryPath: EntryPath) {
        // The empty result is stored before the reset, so it is already in place even if reset
        // throws.
        controller.putResultFor(strings[1], objectOf())
        controller.appState.reset()
    }

    private companion object {
        // String constants are kept XOR-encoded and decoded when the class is loaded.
        private val strings: Array<String> = decodeBlock("", 2, 86).toTypedArray()

        // Splits a block of length-prefixed chunks (the first length is given) and decodes each chunk.
        private fun decodeBlock(block: String, firstLength: Int, seed: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = 0
            while (true) {
                result.add(decode(seed, block.substring(index, index + length)))
                index += length
                if (index >= block.length) break
                // The length of each chunk after the first is taken from the character just before
                // it.
                length = block[index].code
                index++
            }
            return result
        }

        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // A one-character chunk is transformed twice: here with a fixed value and then in the
            // loop.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x0a).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 88
                    1 -> 81
                    2 -> 33
                    3 -> 79
                    4 -> 95
                    5 -> 39
                    else -> 10
                }
                // The XOR value depends on seed and on i % 7; with seed 86, index 0 is XORed with
                // 86 xor 88.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
