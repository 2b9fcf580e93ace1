/*
 * Reacts to a pair of states. It always stores a fresh connection snapshot under a fixed key, then
 * compares three fields of the two states and calls a different controller method for each field
 * that differs. Language, telemetry flag and theme are checked independently and in that order, so
 * one invocation can trigger zero to three calls. The only state held is the controller. The keys
 * come from a strings array built at class load by decodeBlock and decode.
 */
package com.jetbrains.toolbox

internal class ChangeListener(private val controller: ToolboxController) : (Pair<State, State>) -> Unit {
    override fun invoke(x: Pair<State, State>) {
        val (newState, curState) = x
        // The snapshot is stored on every invocation, even when none of the compared fields
        // changed.
        controller.putResultFor(strings[0], controller.connection.snapshot())
        if (newState.language != curState.language) {
            // Each of the three calls receives curState, the second element of the pair, not
            // newState.
            controller.notifyStatus(curState)
        }
        if (newState.isTelemetryEnabled != curState.isTelemetryEnabled) {
            controller.handleStatus(curState)
        }
        if (newState.theme != curState.theme) {
            controller.handleUpdateKey(curState)
        }
    }

    private companion object {
        // String constants are kept XOR-encoded and decoded when the class is loaded.
        private val strings: Array<String> = decodeBlock("", 15, 28).toTypedArray()

        // Splits a block of length-prefixed chunks (the first length is given) and decodes each chunk.
        private fun decodeBlock(block: String, firstLength: Int, seed: Int): List<String> {
            val result = ArrayList<String>()
            var length = firstLength
            var index = 0
            while (true) {
                result.add(decode(seed, block.substring(index, index + length)))
                index += length
                if (index >= block.length) break
                // The character after each chunk is the length of the next chunk. The first length
                // comes from the caller. The loop stops when index reaches the end of the block.
                length = block[index].code
                index++
            }
            return result
        }

        private fun decode(seed: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            // Single-character chunks are XORed once here and again in the loop below.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x63).toChar()
            }
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 108
                    1 -> 16
                    2 -> 50
                    3 -> 12
                    4 -> 116
                    5 -> 22
                    else -> 99
                }
                // Each character is XORed with seed xor a key chosen by position modulo 7, so with
                // seed 28, index 7 uses 28 xor 108.
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
