/*
 * Reacts to a pair of Task values by recording the bridge's label in dispatcher state, then acting
 * only on the fields that differ, always reporting the second task. The label write happens on
 * every call, whether or not anything changed. The channel check and the updates-enabled check are
 * independent, so one call can trigger both, either or neither. The keys are decoded once in the
 * companion with seed 66.
 */
package com.jetbrains.toolbox

internal class PairChangeHandler(private val dispatcher: CommandDispatcher) : (Pair<Task, Task>) -> Unit {
    // region Xor codec for string obfuscation
    @Suppress("UNCHECKED_CAST")
    companion object {
        private val keys: kotlin.Array<kotlin.String>
        private fun toCharChunks(s: kotlin.String): kotlin.CharArray {
            val chars = s.toCharArray()
            // Lone characters get an extra xor with 93.
            if (chars.size < 2) chars[0] = (chars[0].code xor 93).toChar()
            return chars
        }

        private fun xorDecode(i: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            for (j in 0 until chars.size) {
                // The mask cycles every seven positions as 66 xor the entry; at position 3 that is
                // 66 xor 61 = 127.
                chars[j] = (chars[j].code xor (i xor when (j % 7) {
                    0 -> 8
                    1 -> 55
                    2 -> 31
                    3 -> 61
                    4 -> 43
                    5 -> 91
                    else -> 93
                })).toChar()
            }
            return String(chars).intern()
        }

        init {
            val decoded = arrayOfNulls<kotlin.String>(2)
            var index = 0
            val encoded = ""
            val length = "".length
            // The first chunk's length is fixed at 15 by this starting value.
            var chunkLength = 15
            var offset = -1
            // the length of each following chunk is stored in the character right after the previous one
            while (true) {
                offset++
                decoded[index++] = xorDecode(66, toCharChunks(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) break
                chunkLength = encoded[offset].code
            }
            keys = decoded as kotlin.Array<kotlin.String>
        }
    }
    // endregion

    override fun invoke(p1: Pair<Task, Task>) {
        onPairChanged(p1)
    }

    fun onPairChanged(x: Pair<Task, Task>) {
        val first = x.first
        val second = x.second
        // keys[0] names the state slot for the bridge label, and this write runs before both
        // comparisons below.
        CommandDispatcher.addStateFor(dispatcher, keys[0], CommandDispatcher.getBridge(dispatcher).label)
        // Only the second task is passed on, so the report reflects its channel.
        if (first.channel != second.channel) CommandDispatcher.reportMessage(dispatcher, second)
        // Status is sent for the second task only when the updates-enabled flag differs between
        // the two.
        if (first.isUpdatesEnabled != second.isUpdatesEnabled) CommandDispatcher.sendStatusFor(dispatcher, second)
    }
}
