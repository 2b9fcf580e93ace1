/*
 * Clears the dispatcher's current message whenever it is invoked with Unit; invoke delegates
 * straight to onTrigger. The companion decodes a single key at class load using one xor pass with
 * seed 40.
 */
package com.jetbrains.toolbox

internal class ExecuteHandler(private val dispatcher: CommandDispatcher) : (Unit) -> Unit {
    // region Xor codec for string obfuscation
    companion object {
        private val key: kotlin.String = xorDecode(40, toCharChunks(""))
        private fun toCharChunks(s: kotlin.String): kotlin.CharArray {
            val chars = s.toCharArray()
            // A one-character input is pre-xored with 10.
            if (chars.size < 2) chars[0] = (chars[0].code xor 10).toChar()
            return chars
        }

        private fun xorDecode(i: kotlin.Int, chars: kotlin.CharArray): kotlin.String {
            for (j in 0 until chars.size) {
                // The per-position mask is 40 xor the table entry for j % 7; for example, 40 xor
                // 42 = 2 at position 0.
                chars[j] = (chars[j].code xor (i xor when (j % 7) {
                    0 -> 42
                    1 -> 91
                    2 -> 5
                    3 -> 118
                    4 -> 125
                    5 -> 105
                    else -> 10
                })).toChar()
            }
            return String(chars).intern()
        }
    }
    // endregion

    override fun invoke(p1: Unit) {
        onTrigger(p1)
    }

    fun onTrigger(unit: Unit) {
        dispatcher.clearMessage()
    }
}
